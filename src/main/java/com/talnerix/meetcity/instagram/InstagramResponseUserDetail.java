/*
 * Holds a Gson-parsed Instagram user response. Its methods report whether a user was returned and
 * whether the profile is public. They also return the media nodes' thumbnail URLs, capped at
 * Constants.INSTAGRAM_MAX_PHOTOS.
 */
package com.talnerix.meetcity.instagram;

import com.google.gson.annotations.SerializedName;
import com.talnerix.meetcity.Constants;

import java.util.ArrayList;

public class InstagramResponseUserDetail {
		@SerializedName("user")
		private User user;
		
		public boolean isResult() {
			return (user != null);
		}
		
		/**
		 * Reads the user directly, so call isResult first; with no user this throws a
		 * NullPointerException.
		 */
		public boolean isPublic() {
			return !user.is_private;
		}
		
		public int getPhotoAmount() {
			if (user != null) {
				return user.media.nodes.size();
			} else {
				return 0;
			}
		}
		
		public ArrayList<String> getPhotos() {
			ArrayList<String> photos = new ArrayList<String>();
			if (getPhotoAmount() > 0) {
				ArrayList<Media.Node> nodes = user.media.nodes;
				// Takes the smaller of the node count and the cap; e.g. with 12 nodes and a cap of
				// 9, the first 9 thumbnails are kept.
				int nodeIndexLimit = getPhotoAmount() >= Constants.INSTAGRAM_MAX_PHOTOS ? Constants.INSTAGRAM_MAX_PHOTOS : getPhotoAmount();
				for (int i = 0; i < nodeIndexLimit; i++) {
					photos.add(nodes.get(i).thumbnail_src);
				}
			}
			return photos;
		}
		
		public class User {
			String username;
			/**
			 * These fields carry no annotations, so Gson fills them only where their names match
			 * the JSON keys.
			 */
			boolean is_private;
			Media media;

			@Override
			public String toString() {
				return "User{"
						+ "username='" + username + '\''
						+ '}';
			}
		}

		public class Media {
			ArrayList<Node> nodes = new ArrayList<Node>();

			@Override
			public String toString() {
				return "Media{"
						+ "count=" + nodes.size()
						+ '}';
			}

			public class Node {
				String thumbnail_src;
			}
		}

		@Override
		public String toString() {
			return "InstagramResponseUserDetail{" +
					"user=" + user +
					", media=" + (user == null ? null : user.media) +
					'}';
		}
	}
