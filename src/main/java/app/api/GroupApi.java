package app.api;

import app.api.model.ApiError;
import app.api.model.Group;
import app.api.model.PagedList;
import app.api.model.TokenProvider;
import app.api2.ServerApi;
import app.device.ApiResult;
import app.query.FilterQuery;
import app.util.AsyncTask2;
import app.device.net.Logger;

/**
 * The client group API.
 */
public class GroupApi {

	private static final String tag = "d";

	/**
	 * Lists all groups of the specified client on the server.
	 *
	 * @param clientId the ID of the client to retrieve the list of groups for.
	 * @param query the filter query to include in the list request.
	 * @param callback the callback to receive data from the list groups task.
	 * @param tokenProvider the token provider to provide AccessToken to api.
	 */
	public static void listGroups(final String clientId,
								   final FilterQuery query,
								   final ListGroupsCallback callback,
								   final TokenProvider tokenProvider) {

		new AsyncTask2<ApiResult<PagedList<Group>>, Void>(

				new AsyncTask2.TaskBody<ApiResult<PagedList<Group>>, Void>() {
					@Override
					public void run(AsyncTask2.Emitter<ApiResult<PagedList<Group>>> emitter,
									   Void... variadic) {

						// A null provider gives a null token, which becomes a failure result and
						// no request is made.
						String token = (tokenProvider != null)
								? tokenProvider.token()
								: null;
						ApiResult<PagedList<Group>> result = requestListGroups(clientId, query, token);
						emitter.emit(result);
					}
				},

				new AsyncTask2.Callback<ApiResult<PagedList<Group>>>() {
					@Override
					public void onComplete(ApiResult<PagedList<Group>> result) {
						// With a null callback the request still runs and its result is dropped.
						if (callback != null) {
							callback.onResult(result.success, result.data, result.error);
						}
					}
				})

				.execute();
	}

	/**
	 * Lists all groups of the specified client on the server and returns the response from the JSON message.
	 */
	private static ApiResult<PagedList<Group>> requestListGroups(String clientId, final FilterQuery query, String token) {

		if (token == null) {
			return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
		}

		// A null query means an empty default filter, and its toString() is sent as the query
		// value.
		FilterQuery filter = (query == null)
				? new FilterQuery.Builder().build()
				: query;

		String queryValue = filter.toString();

		// clientId is passed as given. Nothing here checks it for null.
		ApiResult<String> result = ServerApi.queryClientGroups(token, clientId, queryValue);

		if (!result.success) {
			Logger.error(tag, "listGroups() - list_client_groups: " + result);
			return new ApiResult<>(false, null, result.error);
		}

		// Each item goes through Group(json). One bad item fails the whole page, and no partial
		// list is returned.
		try {
			PagedList<Group> pagedList
					= new PagedList<>(result.data, new PagedList.ItemParser<Group>() {
				@Override
				public Group parse(String json) throws java.text.ParseException, org.json.JSONException {
					return new Group(json);
				}
			});

			return new ApiResult<>(true, pagedList, null);
		}
		catch (org.json.JSONException|java.text.ParseException e) {
			ApiResult<PagedList<Group>> r = new ApiResult<>(false, null, ApiError.ofMessage("Clients list_client_groups api result can not be parsed."));
			Logger.error(tag, "listGroups() - list_client_groups: " + r, e);
			return r;
		}
	}

	/**
	 * The callback for list groups task.
	 */
	public interface ListGroupsCallback {
		/**
		 * Invoked after the list request is returns or when an error occurs.
		 *
		 * @param successful true if the list request was returned; otherwise, false.
		 * @param groups the paged list containing the requested groups or null.
		 * @param error the error object or null.
		 */
		void onResult(boolean successful, PagedList<Group> groups, ApiError error);
	}

}
