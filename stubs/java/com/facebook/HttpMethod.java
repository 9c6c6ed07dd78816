// Stand-in for the Facebook SDK's HttpMethod (sign-in service, plain).
package com.facebook;

public enum HttpMethod {
    GET
}
