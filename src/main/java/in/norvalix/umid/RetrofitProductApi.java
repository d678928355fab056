/*
 * Retrofit interface mapping one POST call that returns notifications as a raw JSON array.
 */
package in.norvalix.umid;

import com.google.gson.JsonArray;

import retrofit.Call;
import retrofit.http.POST;

public interface RetrofitProductApi {
    @POST("get_notifications.php")
    Call<JsonArray> getNotifications();
}
