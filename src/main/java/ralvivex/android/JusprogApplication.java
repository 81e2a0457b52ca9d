/*
 * Application subclass that sets up shared services at startup. It registers two notification
 * channels, builds the HTTP client and API repository, creates the secure data store, and then
 * builds the JPManager from both. The constructor stores the instance in a static field, so
 * getInstance and getContext return the application anywhere once the framework has created it.
 * Order in onCreate matters: jpmRepository stays null until initRetrofit runs.
 */
package ralvivex.android;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ralvivex.android.data.SecureDataStoreManager;
import ralvivex.android.data.model.remote.api.JPMApi;
import ralvivex.android.data.model.remote.repository.JPMRepository;
import ralvivex.android.data.remote.repository.JPMRepositoryImpl;
import ralvivex.android.jpm.JPManager;
import ralvivex.android.utils.ConnectivityHelper;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class JusprogApplication extends Application {
    public static final String NOTIF_BLOCK_CHANNEL_ID = "notif_block_channel";
    public static final String NOTIF_VPN_CHANNEL_ID = "notif_vpn_channel";
    private static final String TAG = "JusApp";
    /**
     * Assigned in the constructor; it is null before the framework creates the Application object.
     */
    private static JusprogApplication instance;
    public SecureDataStoreManager dataStoreManager;
    public JPManager jpManager;
    public JPMRepository jpmRepository;

    public JusprogApplication() {
        instance = this;
    }

    public static JusprogApplication getInstance() {
        return instance;
    }

    /**
     * Returns the same object as getInstance, typed as a Context.
     */
    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        ConnectivityHelper.hasDnsSetting();
        initRetrofit();
        dataStoreManager = new SecureDataStoreManager(getApplicationContext());
        // jpmRepository was assigned by initRetrofit above, so moving this line before that call
        // would pass null into JPManager.
        jpManager = new JPManager(jpmRepository, dataStoreManager);
    }


    private void createNotificationChannel() {
        Log.d(TAG, "creating notification channels");
        // Running this on every start is harmless, because creating a channel whose ID already
        // exists only updates its name and description.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);

        CharSequence name = getString(R.string.notif_block_channel_name);
        String description = getString(R.string.notif_block_channel_description);
        // Block notifications use high importance; the VPN channel below uses low importance,
        // which makes no sound.
        NotificationChannel channel = new NotificationChannel(NOTIF_BLOCK_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        notificationManager.createNotificationChannel(channel);

        name = getString(R.string.notif_vpn_channel_name);
        description = getString(R.string.notif_vpn_channel_description);
        channel = new NotificationChannel(NOTIF_VPN_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(description);
        notificationManager.createNotificationChannel(channel);

    }

    private void initRetrofit() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs headers and full request and response bodies for every call made through
        // this client.
        loggingInterceptor.level(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build();

        Gson gson = new GsonBuilder()
                .create();

        Converter.Factory gsonConverterFactory = GsonConverterFactory.create(gson);

        Retrofit mRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("ralvivex.jpm.url", "https://api.manager.example/"))
                .client(client)
                .addConverterFactory(gsonConverterFactory)
                .build();

        JPMApi jpmApi = mRetrofit.create(JPMApi.class);
        jpmRepository = new JPMRepositoryImpl(jpmApi);
    }

}
