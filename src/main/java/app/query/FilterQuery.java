/*
 * Assembles the query string for API list requests from builder settings. Builder collects
 * multi-valued filters in lists, optional flags in nullable or marker-valued fields, and nested
 * queries per included resource. build walks these in a fixed order and appends each active one to
 * the query. For scalar settings it also appends to a parallel description such as :limit(10). An
 * outer builder appends that description after a resource name in its include parameter, so nested
 * queries become chains of colon-separated modifiers.
 */
package app.query;

import app.util.DateUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FilterQuery {
	private final String query;
	/**
	 * Colon-prefixed modifier chain, read only by an enclosing builder's include step.
	 */
	private final String description;

	private FilterQuery(final String query, final String description) {
		this.query = query;
		this.description = description;
	}

	/**
	 * Returns the query string, which starts with ? when any filter is set and is empty otherwise.
	 */
	@Override
	public String toString() {
		return query;
	}

	/**
	 * Each setter mutates and returns this builder so calls chain, and build reads the fields
	 * without changing them, so it can be called again.
	 */
	public static class Builder {
		private ArrayList<String> types;
		private ArrayList<String> roles;
		private ArrayList<String> emails;
		private ArrayList<String> phones;
		private ArrayList<String> facebookIds;
		private ArrayList<String> usernames;
		private LinkedHashMap<String, FilterQuery> includes;
		private Boolean onlyTrashed;
		private long createdAfter;
		private long createdBefore;
		private long updatedAfter;
		private String sort;
		private Order order;
		private int limit;
		private int page;
		private int isAnnouncement;

		/**
		 * {@link FilterQuery} builder
		 */
		public Builder() {
			this.types = new ArrayList<String>();
			this.roles = new ArrayList<String>();
			this.emails = new ArrayList<String>();
			this.phones = new ArrayList<String>();
			this.facebookIds = new ArrayList<String>();
			this.usernames = new ArrayList<String>();
			this.includes = new LinkedHashMap<String, FilterQuery>();
			// Unset markers are null for onlyTrashed and sort, -1 for the times, limit and
			// isAnnouncement, and 0 for page; build skips any field still at its marker.
			this.onlyTrashed = null; // nullable
			this.createdAfter = -1;
			this.createdBefore = -1;
			this.updatedAfter = -1;
			this.sort = null; // nullable
			this.order = Order.DEFAULT;
			this.limit = -1;
			this.page = 0;
			this.isAnnouncement = -1;
		}

		/**
		 * Any negative value leaves limit out, while 0 is sent as limit=0.
		 */
		public Builder limit(final int limit) {
			this.limit = limit;
			return this;
		}

		public Builder updatedAfter(final long ms) {
			this.updatedAfter = ms;
			return this;
		}

		/**
		 * Must not be null, because build calls getValue on any order other than DEFAULT.
		 */
		public Builder order(final Order order) {
			this.order = order;
			return this;
		}

		/**
		 * null omits the parameter; true and false are sent as 1 and 0.
		 */
		public Builder onlyTrashed(Boolean onlyTrashed) {
			this.onlyTrashed = onlyTrashed;
			return this;
		}

		/**
		 * Values accumulate, duplicates included, and are sent comma-separated under one email
		 * key.
		 */
		public Builder email(final String email) {
			if (email == null) {
				throw new IllegalArgumentException("email == null");
			}
			this.emails.add(email);
			return this;
		}

		/**
		 * A repeated resource replaces its earlier query but keeps its first position in the
		 * LinkedHashMap; the value must be non-null because build reads its description.
		 */
		public Builder include(final String resource, final FilterQuery description) {
			this.includes.put(resource, description);
			return this;
		}

		public FilterQuery build() {
			StringBuilder builder = new StringBuilder();
			StringBuilder desc = new StringBuilder();

			// type
			if (this.types.size() > 0) {
				// The first active filter opens with ? and every later one with &, judged by
				// whether anything has been appended yet.
				builder.append(builder.length() == 0 ? "?" : "&");
				for (int i = 0; i < this.types.size(); i++) {
					builder.append(i == 0 ? "type=" : ",");
					builder.append(this.types.get(i));
				}
			}

			// role
			if (this.roles.size() > 0) {
				builder.append(builder.length() == 0 ? "?" : "&");
				for (int i = 0; i < this.roles.size(); i++) {
					builder.append(i == 0 ? "role=" : ",");
					builder.append(this.roles.get(i));
				}
			}

			// email
			if (this.emails.size() > 0) {
				builder.append(builder.length() == 0 ? "?" : "&");
				for (int i = 0; i < this.emails.size(); i++) {
					builder.append(i == 0 ? "email=" : ",");
					// Emails, phones and usernames are URL-encoded, while types, roles and
					// Facebook ids are appended as given.
					builder.append(encode(this.emails.get(i)));
				}
			}

			// phone
			if (this.phones.size() > 0) {
				builder.append(builder.length() == 0 ? "?" : "&");
				for (int i = 0; i < this.phones.size(); i++) {
					builder.append(i == 0 ? "phone=" : ",");
					builder.append(encode(this.phones.get(i)));
				}
			}

			// facebook_id
			if (this.facebookIds.size() > 0) {
				builder.append(builder.length() == 0 ? "?" : "&");
				for (int i = 0; i < this.facebookIds.size(); i++) {
					builder.append(i == 0 ? "facebook_id=" : ",");
					builder.append(this.facebookIds.get(i));
				}
			}

			// username
			if (this.usernames.size() > 0) {
				builder.append(builder.length() == 0 ? "?" : "&");
				for (int i = 0; i < this.usernames.size(); i++) {
					builder.append(i == 0 ? "username=" : ",");
					builder.append(encode(this.usernames.get(i)));
				}
			}

			// include
			if (this.includes.size() > 0) {
				// Example: include("points", new Builder().limit(5).build()) followed by
				// include("routes", new Builder().build()) yields include=points:limit(5),routes.
				// List filters of a nested query never reach its description, so only its scalar
				// settings carry over.
				builder.append(builder.length() == 0 ? "?" : "&");
				int i = 0;
				for (Map.Entry<String, FilterQuery> ent : this.includes.entrySet()) {
					String k = ent.getKey();
					FilterQuery v = ent.getValue();
					builder.append(i == 0 ? "include=" : ",");
					builder.append(k);
					builder.append(v.description);
					i++;
				}
			}

			// only_trashed
			if (this.onlyTrashed != null) {
				builder.append(builder.length() == 0 ? "?" : "&");
				builder.append("only_trashed=");
				builder.append(this.onlyTrashed ? 1 : 0);
				desc.append(":");
				desc.append("only_trashed(");
				desc.append(this.onlyTrashed ? 1 : 0);
				desc.append(")");
			}

			// created_after
			if (this.createdAfter > -1) {
				String str = DateUtil.format("yyyy-MM-dd HH:mm:ss", this.createdAfter);
				builder.append(builder.length() == 0 ? "?" : "&");
				builder.append("created_after=");
				builder.append(str);
				desc.append(":");
				desc.append("created_after(");
				desc.append(str);
				desc.append(")");
			}

			// created_before
			if (this.createdBefore > -1) {
				String str = DateUtil.format("yyyy-MM-dd HH:mm:ss", this.createdBefore);
				builder.append(builder.length() == 0 ? "?" : "&");
				builder.append("created_before=");
				builder.append(str);
				desc.append(":");
				desc.append("created_before(");
				desc.append(str);
				desc.append(")");
			}

			// updated_after
			if (this.updatedAfter > -1) {
				String str = DateUtil.format("yyyy-MM-dd HH:mm:ss", this.updatedAfter);
				builder.append(builder.length() == 0 ? "?" : "&");
				builder.append("updated_after=");
				builder.append(str);
				desc.append(":");
				desc.append("updated_after(");
				desc.append(str);
				desc.append(")");
			}

			// sort
			if (this.sort != null) {
				builder.append(builder.length() == 0 ? "?" : "&");
				builder.append("sort=");
				builder.append(this.sort);
				desc.append(":");
				desc.append("sort(");
				desc.append(this.sort);
				desc.append(")");
			}

			// order
			if (this.order != Order.DEFAULT) {
				builder.append(builder.length() == 0 ? "?" : "&");
				builder.append("order=");
				builder.append(this.order.getValue());
				desc.append(":");
				desc.append("order(");
				desc.append(this.order.getValue());
				desc.append(")");
			}

			// limit
			if (this.limit > -1) {
				builder.append(builder.length() == 0 ? "?" : "&");
				builder.append("limit=");
				builder.append(this.limit);
				desc.append(":");
				desc.append("limit(");
				desc.append(this.limit);
				desc.append(")");
			}

			// page
			if (this.page > 0) {
				builder.append(builder.length() == 0 ? "?" : "&");
				builder.append("page=");
				builder.append(this.page);
				desc.append(":");
				desc.append("page(");
				desc.append(this.page);
				desc.append(")");
			}

			// is_announcement
			if (this.isAnnouncement >= 0) {
				builder.append(builder.length() == 0 ? "?" : "&");
				builder.append("is_announcement=");
				builder.append(this.isAnnouncement);
				desc.append(":");
				desc.append("is_announcement(");
				desc.append(this.isAnnouncement);
				desc.append(")");
			}

			return new FilterQuery(builder.toString(), desc.toString());
		}

		public Builder facebookId(final String facebookId) {
			if (facebookId == null) {
				throw new IllegalArgumentException("facebookId == null");
			}
			this.facebookIds.add(facebookId);
			return this;
		}

		public Builder phone(final String phone) {
			if (phone == null) {
				throw new IllegalArgumentException("phone == null");
			}
			this.phones.add(phone);
			return this;
		}

		public Builder username(final String username) {
			if (username == null) {
				throw new IllegalArgumentException("username == null");
			}
			this.usernames.add(username);
			return this;
		}

		private static String encode(final String value) {
			try {
				// Every JVM supports UTF-8, so the catch only satisfies the checked exception;
				// URLEncoder form-encodes, turning a space into + and @ into %40.
				return URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
