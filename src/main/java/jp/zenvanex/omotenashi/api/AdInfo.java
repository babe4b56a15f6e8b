/*
 * Immutable value for one ad, plus a parser that turns the server's JSON array into an AdInfo
 * array tagged with the caller's ad type. The MD5 of the image URL is computed once in the
 * constructor and exposed through HASH and getHash.
 */
package jp.zenvanex.omotenashi.api;

import jp.zenvanex.omotenashi.util.Hash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 広告情報を保持するクラス
 */
public class AdInfo {
	/**
	 * 広告のID
	 */
	public final int ID;

	/**
	 * 広告画像のURL
	 */
	public final String URL;
	/**
	 * MD5 of URL from Hash.string2MD5, fixed at construction.
	 */
	public final String HASH;

	/**
	 * 広告の種類
	 */
	public final String TYPE;

	/**
	 * 優先順位
	 */
	public final int PRIORITY;

	/**
	 * コンストラクタ
	 * 
	 * @param id
	 *            広告のID
	 * @param url
	 *            広告のURL
	 * @param type
	 *            広告の種類
	 * @param priority
	 *            優先順位
	 */
	public AdInfo(int id, String url, String type, int priority) {
		this.ID = id;
		this.URL = url;
		this.HASH = Hash.string2MD5(url);
		this.TYPE = type;
		this.PRIORITY = priority;
	}

	/**
	 * サーバーから受け取ったJSON文字列からAdInfoオブジェクトを生成し、配列化したものを返す
	 * 
	 * @param jsonString
	 * @param type
	 * @return
	 */
	public static AdInfo[] buidFromJsonString(String jsonString, String type) {
		AdInfo[] infos = null;
		try {
			// Each element must be an object with id and image_url. A missing key or malformed
			// text throws JSONException, and the whole call then returns null rather than a
			// partial array. An input of [] yields an empty array.
			JSONArray jsonArray = new JSONArray(jsonString);
			infos = new AdInfo[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = (JSONObject) jsonArray.get(i);
				int id = obj.getInt("id");
				String url = obj.getString("image_url");

				// 優先順位が無い場合は 1
				int priority = 1;
				// isNull is true both for an absent key and for a JSON null, so either case leaves
				// priority at 1.
				if (obj.isNull("priority") == false) {
					priority = obj.getInt("priority");
				}
				infos[i] = new AdInfo(id, url, type, priority);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			infos = null;
		}
		return infos;
	}

	/**
	 * 画像URLをMD5ハッシュにしたものを取得する
	 * 
	 * @return
	 */
	public String getHash() {
		return this.HASH;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ID = ").append(ID);
		sb.append(", URL = ").append(URL);
		sb.append("HASH = ").append(HASH);
		sb.append(", TYPE = ").append(TYPE);
		sb.append(", PRIORITY = ").append(PRIORITY);

		return sb.toString();
	}
}
