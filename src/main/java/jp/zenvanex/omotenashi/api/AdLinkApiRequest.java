/*
 * Requests ads of one type and position, makes sure their images are cached, then notifies a
 * listener. showAd fills a per-instance parameter map and sends, and buildRequest turns that map
 * into a POST body. onRequestSuccess parses the reply into AdInfo objects and starts one worker
 * per ad that checks the image cache and downloads on a miss. The listener is called only after
 * every worker has counted down.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.image.ImageCacheManager;
import jp.zenvanex.omotenashi.image.ImageDownloader;
import jp.zenvanex.omotenashi.image.ImageFileCacheManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * リンク広告リクエスト クラス
 */
public class AdLinkApiRequest extends AbstractApiRequest {
	/**
	 * 広告タイプ
	 */
	public static final String AD_PARAM_TYPE_BANNER = "BANNER";
	public static final String AD_PARAM_TYPE_POPUP = "POPUP";
	public static final String AD_PARAM_TYPE_ICON = "ICON";

	/**
	 * 広告表示位置
	 */
	public static final String AD_PARAM_POSITION_TOP_LEFT = "TOP_LEFT";
	public static final String AD_PARAM_POSITION_TOP_CENTER = "TOP_CENTER";
	public static final String AD_PARAM_POSITION_TOP_RIGHT = "TOP_RIGHT";
	public static final String AD_PARAM_POSITION_BOTTOM_LEFT = "BOTTOM_LEFT";
	public static final String AD_PARAM_POSITION_BOTTOM_RIGHT = "BOTTOM_RIGHT";
	public static final String AD_PARAM_POSITION_BOTTOM_CENTER = "BOTTOM_CENTER";

	private static final String ENDPOINT = "/Ad";
	private static final String AD_TYPE_KEY = "AD_TYPE";
	private static final String SIZETYPE_KEY = "SIZE_TYPE";
	private static final String SHOW_ID_KEY = "SHOW_ID";
	private static final String POSITION_KEY = "POSITION";
	private static final String DISPLAY_TYPE_KEY = "DISP_TYPE";

	/**
	 * Number of image workers still running for the current response, guarded by the th monitor in
	 * onRequestSuccess.
	 */
	int cnt = 0;
	/**
	 * Ad type stamped onto every parsed AdInfo.
	 */
	String type;
	private Map map;
	AdApiListener listner;

	/**
	 * Private, so instances come from showAd, which sets map before sending.
	 */
	private AdLinkApiRequest(Context context) {
		super(context);
	}

	/**
	 * 広告データのリクエスト処理
	 * 
	 * @param context
	 *            アプリケーションのコンテキスト
	 * @param type
	 *            広告タイプ
	 */
	public static void showAd(Context context, String type, String position,
			int showId, AdApiListener listner) {

		AdLinkApiRequest deliveryRequest = new AdLinkApiRequest(context);
		deliveryRequest.map = new ConcurrentHashMap();

		// 広告のタイプ
		deliveryRequest.map.put(AD_TYPE_KEY, type);
		// 表示位置
		deliveryRequest.map.put(POSITION_KEY, position);
		// 表示するID
		deliveryRequest.map.put(SHOW_ID_KEY, String.valueOf(showId));
		// サイズの指定
		deliveryRequest.map.put(SIZETYPE_KEY, "1");
		// Size type and display type are the same for every ad request; only type, position and
		// show ID vary.
		deliveryRequest.map.put(DISPLAY_TYPE_KEY, "RETINA");

		deliveryRequest.type = type;
		deliveryRequest.listner = listner;

		deliveryRequest.doSend();
	}

	@Override
	public void buildRequest() {
		try {
			// リクエストのURLを構築
			String url = CommonQueryStringBuilder.buildFullURI(context,
					SERVER_URL, ENDPOINT);
			request = new HttpPost(url);

			// POSTパラメータを構築
			List formparams = buildBasicParams();
			// ConcurrentHashMap iteration order is unspecified, so the order of fields after the
			// auth pair can vary between calls.
			for (Object obj : map.keySet()) {
				String key = (String) obj;
				String val = (String) map.get(key);
				formparams.add(new BasicNameValuePair(key, val));
			}

			((HttpEntityEnclosingRequestBase) request)
					.setEntity(new UrlEncodedFormEntity(formparams, "UTF-8"));
			// Replaced with an empty map after use, so building again on the same instance would
			// send only the auth pair.
			map = new ConcurrentHashMap();
		} catch (Exception e) {
			OmoteLog.e("omote_sdk", e.getMessage());
		}
	}

	@Override
	public void onRequestSuccess(final String jsonString) {
		OmoteLog.i("omote_sdk", jsonString);
		if (jsonString != null) {
			// Runs on its own thread so the caller of onRequestSuccess is not blocked while the
			// loop below waits for every image worker.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// サーバーから受け取ったJSON文字列を解析しAdInfo配列化
					AdInfo[] infos = AdInfo.buidFromJsonString(jsonString,
							type);

					if (infos != null) {
						// タスクの完了判定用
						final Thread th = new Thread();
						// Reset for each response. With three ads it climbs to 3 as the workers
						// start, and the listener fires once all three have brought it back to 0.
						cnt = 0;

						// それぞれのimageURLに対して、以下の操作を行う
						for (final AdInfo info : infos) {
							// Counted under th, as the image tasks count down under it.
							synchronized (th) {
								cnt++;
							}
							OmoteLog.i("omote_sdk", info.toString());
							new Thread(new Runnable() {
								@Override
								public void run() {
									ImageCacheManager cacheManager = ImageFileCacheManager
											.getInstance(context);
									cacheManager.gc();

									// Locking the cache manager makes workers that share that
									// instance do the existence check and start the download one
									// at a time.
									synchronized (cacheManager) {
										if (cacheManager
												.exsists(info.URL) == true) {
											OmoteLog.d("omote_sdk", "画像キャッシュにヒット：" + info.URL);
										} else {
											new ImageDownloader(context, info)
													.startDownload();
										}

										// Reached on both the cache-hit and download branches, so
										// each worker counts down once.
										synchronized (th) {
											cnt--;
											th.notify();
										}
									}
								}
							}).start();
						}

						// 全ての画像のダウンロードが終わるまで待機
						synchronized (th) {
							// A loop rather than a single wait, because each notify comes from
							// just one worker. An empty ad array leaves cnt at 0 and skips
							// waiting. An interrupt is only printed, and the wait resumes.
							while (cnt > 0) {
								try {
									th.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();

								}
							}
						}
						OmoteLog.d("omote_sdk", "ダウンロード完了");
						// コールバックを発行
						if (listner != null) {
							// If parsing returned null this block is skipped, and the listener is
							// not called.
							listner.onRequestSuccess(infos);
						}
					}
				}
			}).start();

		}
	}

	/**
	 * 広告APIコールバックを定義
	 */
	public interface AdApiListener {

		/**
		 * 広告情報の取得に成功した時に呼ばれる
		 * 
		 * @param arr
		 */
		public void onRequestSuccess(AdInfo[] arr);
	}
}
