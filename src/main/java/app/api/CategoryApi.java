package app.api;

import app.api.model.ApiError;
import app.api.model.Category;
import app.api.model.PagedList;
import app.api.model.TokenProvider;
import app.api2.ServerApi;
import app.device.ApiResult;
import app.query.FilterQuery;
import app.util.AsyncTask2;
import app.device.net.Logger;

/**
 * The client category API.
 */
public class CategoryApi {

	private static final String tag = "c";

	/**
	 * Lists all categories on the server.
	 *
	 * @param query the filter query to include in the index request.
	 * @param callback the callback to receive data from the index categories task.
	 * @param tokenProvider the token provider to provide AccessToken to api.
	 */
	public static void indexCategories(final FilterQuery query,
										final IndexCategoriesCallback callback,
										final TokenProvider tokenProvider) {

		new AsyncTask2<ApiResult<PagedList<Category>>, Void>(

				new AsyncTask2.TaskBody<ApiResult<PagedList<Category>>, Void>() {
					@Override
					public void run(AsyncTask2.Emitter<ApiResult<PagedList<Category>>> emitter,
									   Void... variadic) {

						// A null provider gives a null token, which becomes a failure result and
						// no request is made.
						String token = (tokenProvider != null)
								? tokenProvider.token()
								: null;
						ApiResult<PagedList<Category>> result = requestIndexCategories(query, token);
						emitter.emit(result);
					}
				},

				new AsyncTask2.Callback<ApiResult<PagedList<Category>>>() {
					@Override
					public void onComplete(ApiResult<PagedList<Category>> result) {
						// With a null callback the request still runs and its result is dropped.
						if (callback != null) {
							callback.onResult(result.success, result.data, result.error);
						}
					}
				})

				.execute();
	}

	/**
	 * Lists all categories on the server and returns the response from the JSON message.
	 */
	private static ApiResult<PagedList<Category>> requestIndexCategories(final FilterQuery query, String token) {

		if (token == null) {
			return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
		}

		// A null query means an empty default filter. Its toString() is what gets sent as the
		// query value.
		FilterQuery filter = (query == null)
				? new FilterQuery.Builder().build()
				: query;

		String queryValue = filter.toString();

		// A failed request returns before any parsing and passes the server error through.
		ApiResult<String> result = ServerApi.queryCategories(token, queryValue);

		if (!result.success) {
			Logger.error(tag, "indexCategories() - index_categories: " + result);
			return new ApiResult<>(false, null, result.error);
		}

		// Each item goes through Category(json). One bad item fails the whole page, and no partial
		// list is returned.
		try {
			PagedList<Category> pagedList
					= new PagedList<>(result.data, new PagedList.ItemParser<Category>() {
				@Override
				public Category parse(String json) throws java.text.ParseException, org.json.JSONException {
					return new Category(json);
				}
			});

			return new ApiResult<>(true, pagedList, null);
		}
		catch (org.json.JSONException|java.text.ParseException e) {
			ApiResult<PagedList<Category>> r = new ApiResult<>(false, null, ApiError.ofMessage("Categories index_categories api result can not be parsed."));
			Logger.error(tag, "index_categories() - index_categories: " + r, e);
			return r;
		}
	}

	/**
	 * The callback for index category task.
	 */
	public interface IndexCategoriesCallback {
		/**
		 * Invoked after the index categories or when an error occurs.
		 *
		 * @param successful true if the categories were returned; otherwise, false.
		 * @param categories the categories found or null.
		 * @param error the error object or null.
		 */
		void onResult(boolean successful, PagedList<Category> categories, ApiError error);
	}

}
