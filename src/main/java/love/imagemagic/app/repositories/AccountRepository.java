/*
 * Keeps the user's account as JSON in private shared preferences and keeps it in step with the
 * server. loadAccount hands back a stored account at once and then refreshes it in the background.
 * When nothing is stored, it first requests a bearer token, saves a new account holding that
 * token, and then fetches the account details. Each save writes the JSON and posts an
 * AccountHolder on the event bus, so listeners hear about every stored change.
 */
package love.imagemagic.app.repositories;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import love.imagemagic.app.core.EventBusProvider;
import love.imagemagic.app.api.ApiClient;
import love.imagemagic.app.api.models.AccountModel;
import love.imagemagic.app.api.models.AuthTokenModel;
import love.imagemagic.app.account.AccountHolder;
import love.imagemagic.app.repositories.entities.Account;

import retrofit2.Response;

public class AccountRepository {

    private Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private Context context;
    private SharedPreferences preferences;

    public AccountRepository(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("Account", Context.MODE_PRIVATE);
    }

    public void loadAccount(final Callback<Account> callback) {
        // With nothing stored, the default is an empty string, for which Gson returns null, and
        // the flow goes down the token request below.
        Account account = gson.fromJson(preferences.getString("json", ""), Account.class);

        if (account != null) {
            callback.call(account, null);

            // The caller already has its result, so the refresh passes no callback. Its outcome is
            // seen only through the saved account and the bus event.
            refreshAccount(account, null); // it will save the updated account
            return;
        }

        ApiClient.getInstance(context).getOpenApi().requestAuthToken()
                .enqueue(new retrofit2.Callback<AuthTokenModel>() {
                    @Override
                    public void onResponse(retrofit2.Call<AuthTokenModel> call, Response<AuthTokenModel> response) {
                        AuthTokenModel tokenModel = response.body();
                        if (tokenModel != null) {
                            Account account = new Account();
                            account.setBearer(tokenModel.getToken());
                            // Saving before the refresh keeps the new token stored even if the
                            // account request then fails.
                            saveAccount(account);
                            refreshAccount(account, callback);

                        } else
                            callback.call(null, new AccountRepositoryException("Body of GET /token is empty!"));
                    }

                    @Override
                    public void onFailure(retrofit2.Call<AuthTokenModel> call, Throwable t) {
                        callback.call(null, t);
                    }
                });
    }

    /**
     * Fetches the account through the restricted API built from this account's bearer, copies the
     * response into the same object and saves it. The callback may be null. On an empty body or a
     * failure, it still gets the unchanged account together with the error.
     */
    private void refreshAccount(final Account account, final Callback<Account> callback) {

        ApiClient.getInstance(context).getRestrictedApi(account).getAccount().enqueue(
                new retrofit2.Callback<AccountModel>() {
                    @Override
                    public void onResponse(retrofit2.Call<AccountModel> call, Response<AccountModel> response) {
                        if (response.body() != null) {
                            account.applyModel(response.body());
                            saveAccount(account);
                            if (callback != null)
                                callback.call(account, null);
                        } else {
                            if (callback != null)
                                callback.call(account, new AccountRepositoryException("Body of account is empty"));
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<AccountModel> call, Throwable t) {
                        if (callback != null)
                            callback.call(account, t);
                    }
                });
    }

    /**
     * Reads the stored account with no network call; it is null when nothing has been stored.
     */
    public Account getCachedAccount() {
        return gson.fromJson(preferences.getString("json", ""), Account.class);
    }

    public Account saveAccount(Account account) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("json", gson.toJson(account));
        editor.apply();

        EventBusProvider.getBus().post(new AccountHolder(account));

        return account;
    }

}
