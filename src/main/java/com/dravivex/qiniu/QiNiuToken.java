/*
 * Turns upload-token JSON objects into plain holders of a success flag, result code, host, upload
 * token, local key and resource key, with getTokens building one holder per array element; the
 * setters let callers change any field afterwards.
 */
package com.dravivex.qiniu;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QiNiuToken {

	private boolean result;
	
	private int resultCode;
	
	private String host;
	
	private String uploadToken;
	
	private String localKey;
	
	private String resKey;
	
	/**
	 * Each key is read only when present and not JSON null, so missing keys leave the defaults
	 * false, 0 or null; a value of the wrong type throws, is printed, and leaves that field and
	 * every later one unset.
	 */
	public QiNiuToken(JSONObject jo){
		try {
			if(!jo.isNull("result")){
				result = jo.getBoolean("result");
			}
			if(!jo.isNull("resultcode")){
				resultCode = jo.getInt("resultcode");
			}
			if(!jo.isNull("host")){
				host = jo.getString("host");
			}
			if(!jo.isNull("upload_token")){
				uploadToken = jo.getString("upload_token");
			}
			if(!jo.isNull("local_key")){
				localKey = jo.getString("local_key");
			}
			if(!jo.isNull("resource_key")){
				resKey = jo.getString("resource_key");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An empty array gives an empty list; if element i is not an object, the loop stops there and
	 * the list holds only elements 0 to i-1.
	 */
	public static ArrayList<QiNiuToken> getTokens(JSONArray ja){
		ArrayList<QiNiuToken> tokens = new ArrayList<QiNiuToken>();
		try {
			for (int i = 0; i < ja.length(); i++) {
				QiNiuToken qiNiuToken = new QiNiuToken(ja.getJSONObject(i));
				tokens.add(qiNiuToken);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tokens;
	}

	public boolean isResult() {
		return result;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getHost() {
		return host;
	}

	public String getUploadToken() {
		return uploadToken;
	}

	public String getLocalKey() {
		return localKey;
	}

	public String getResKey() {
		return resKey;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setUploadToken(String uploadToken) {
		this.uploadToken = uploadToken;
	}

	public void setLocalKey(String localKey) {
		this.localKey = localKey;
	}

	public void setResKey(String resKey) {
		this.resKey = resKey;
	}
	
}
