/*
 * Builds the app's single Retrofit stack once and hands out its two interfaces. Every request
 * first passes an interceptor that throws ApiNoInternetException while no network is connected.
 * getOpenApi returns the token-free interface made in the constructor. getRestrictedApi derives a
 * client that adds the account's Authorization header, and observeRestrictedApi supplies that
 * interface through a Single once an account is cached or loaded.
 */
package love.imagemagic.app.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import love.imagemagic.app.R;
import love.imagemagic.app.api.exceptions.ApiNoInternetException;
import love.imagemagic.app.repositories.AccountRepository;
import love.imagemagic.app.repositories.entities.Account;
import love.imagemagic.app.util.NetworkUtils;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The backend's APIs. The base URL is the string resource api_base_url, or the system property
 * imagemagic.api_base_url when that is set.
 */
public class ApiClient {

    /**
     * Holds only the application context passed in by getInstance, so the static reference does
     * not keep an activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static ApiClient instance;

    private final Context context;
    private final OkHttpClient client;
    private final Retrofit retrofit;
    private final OpenAPI openApi;

    private ApiClient(Context context) {
        this.context = context;
        String baseUrl = System.getProperty("imagemagic.api_base_url");
        if (baseUrl == null)
            baseUrl = context.getString(R.string.api_base_url);
        client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // Checked before proceeding, so an offline request never reaches the network;
                    // the thrown exception carries the request's URL.
                    if (!NetworkUtils.isNetworkAvailable(this.context))
                        throw new ApiNoInternetException(chain.request().url().toString());
                    return chain.proceed(chain.request());
                })
                .build();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                // Call callbacks on the main thread, as Retrofit does on a device.
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build();
        openApi = retrofit.create(OpenAPI.class);
    }

    /**
     * The first caller's context decides the instance; contexts passed on later calls are ignored.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null)
            instance = new ApiClient(context.getApplicationContext());
        return instance;
    }

    public OpenAPI getOpenApi() {
        return openApi;
    }

    /**
     * Sends the account's bearer token with every call.
     */
    public RestrictedAPI getRestrictedApi(Account account) {
        // The token is read once here, so a bearer changed on the account later takes effect only
        // through a new call to this method.
        final String authorization = "Bearer " + account.getBearer();
        // newBuilder keeps the base client's interceptors, so the offline check runs before the
        // header is added, and the new client shares the base client's connection pool.
        OkHttpClient restrictedClient = client.newBuilder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", authorization)
                        .build()))
                .build();
        return retrofit.newBuilder().client(restrictedClient).build().create(RestrictedAPI.class);
    }

    /**
     * The restricted API of the cached account; without one, the account is loaded first.
     */
    public Single<RestrictedAPI> observeRestrictedApi() {
        return Single.create(emitter -> {
            AccountRepository repository = new AccountRepository(context);
            Account account = repository.getCachedAccount();
            if (account != null) {
                emitter.onSuccess(getRestrictedApi(account));
            } else {
                // tryOnError drops the error instead of raising it globally when the subscriber
                // has already disposed.
                repository.loadAccount((result, t) -> {
                    if (result != null)
                        emitter.onSuccess(getRestrictedApi(result));
                    else
                        emitter.tryOnError(t);
                });
            }
        });
    }
}
