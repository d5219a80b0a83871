package love.imagemagic.app.api;

import io.reactivex.Single;

import love.imagemagic.app.api.models.AccountModel;
import love.imagemagic.app.api.models.AcknowledgedModel;
import love.imagemagic.app.api.models.QuicklyItems;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Backend calls made for one account; ApiClient adds its bearer token to each.
 */
public interface RestrictedAPI {

    @GET("account")
    Call<AccountModel> getAccount();

    /**
     * Up to limit items that are not among ids (comma-joined); an empty list at the end.
     */
    @GET("items")
    Single<QuicklyItems> getItems(@Query("limit") int limit, @Query("ids") String ids);

    /**
     * Checks a purchase and marks the account subscribed.
     */
    @FormUrlEncoded
    @POST("purchases/verify")
    Single<AcknowledgedModel> verifyPurchase(@Field("data") String data, @Field("user_id") String userId);
}
