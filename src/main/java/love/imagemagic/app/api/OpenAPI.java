package love.imagemagic.app.api;

import love.imagemagic.app.api.models.AuthTokenModel;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Backend calls that need no account.
 */
public interface OpenAPI {

    /**
     * A new token, for a new account.
     */
    @GET("token")
    Call<AuthTokenModel> requestAuthToken();
}
