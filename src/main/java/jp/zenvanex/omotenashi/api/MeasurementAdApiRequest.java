/*
 * Records a click on an ad, then opens the page the server redirects to. sendMeasurementAd stores
 * the ad ID and sends it, and buildRequest posts it as AD_ID after the auth pair. onRequestSuccess
 * reads the redirect URL from the JSON reply and opens it with an ACTION_VIEW intent.
 */
package jp.zenvanex.omotenashi.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.util.List;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementAdApiRequest extends AbstractApiRequest {
    /**
     * Set by sendMeasurementAd before doSend; it stays 0 if only the public constructor is used.
     */
    private int adId;
    private static final String ENDPOINT = "/MeasurementAd";//エンドポイント

    public MeasurementAdApiRequest(Context context) {
        super(context);
    }

    /**
     * リダイレクト計測のリクエスト処理
     *
     * @param activity Activity
     * @param adId 広告ID
     */
    public static void sendMeasurementAd(Activity activity, int adId){
        // An Activity is required so that startActivity in onRequestSuccess runs from an activity
        // context.
        MeasurementAdApiRequest deliveryMeasurementRequest = new MeasurementAdApiRequest(activity);

        deliveryMeasurementRequest.adId = adId;
        deliveryMeasurementRequest.doSend();
    }

    @Override
    public void buildRequest() {
        String url = CommonQueryStringBuilder.buildFullURI(context,SERVER_URL,ENDPOINT);
        request = new HttpPost(url);

        // POSTパラメータを構築
        List formparams = buildBasicParams();

        formparams.add(new BasicNameValuePair("AD_ID", String.valueOf(adId)));

        // If the encoding is rejected, the exception is only printed and the request is left
        // without a body.
        try {
            ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(formparams, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestSuccess(String jsonString){
        try {
            JSONObject obj = new JSONObject(jsonString);

            String redirectUri = obj.getString("redirect");
            OmoteLog.i("omote_sdk","リダイレクトURI：" + redirectUri);

            // A reply without a redirect key throws JSONException, which is printed, and nothing
            // is opened.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(redirectUri));
            context.startActivity(intent);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }
}
