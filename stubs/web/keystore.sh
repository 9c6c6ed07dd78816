#!/bin/bash
# Makes the web stand-in's TLS key (target/web/keystore.jks) for every host in stubs/web/hosts and the
# trust store the tests use (target/web/truststore.jks); kept while newer than the hosts file.
set -e
KEYTOOL=${1:-keytool}
DIR=target/web
PASS=meetcity
[ "$DIR/truststore.jks" -nt stubs/web/hosts ] && exit 0
mkdir -p $DIR
rm -f $DIR/keystore.jks $DIR/truststore.jks $DIR/web.crt
SAN=$(awk 'NF {printf "dns:%s,", $2}' stubs/web/hosts)ip:127.0.0.1
"$KEYTOOL" -genkeypair -alias web -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=MeetCity web stand-in" \
    -ext "SAN=$SAN" -keystore $DIR/keystore.jks -storepass $PASS -keypass $PASS -noprompt
"$KEYTOOL" -exportcert -rfc -alias web -keystore $DIR/keystore.jks -storepass $PASS -file $DIR/web.crt
"$KEYTOOL" -importcert -alias web -file $DIR/web.crt -keystore $DIR/truststore.jks -storepass $PASS -noprompt
