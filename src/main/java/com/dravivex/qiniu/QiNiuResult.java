/*
 * Copies the host and resource key out of a QiNiuToken when it is constructed. Later changes to
 * the token's fields do not reach an existing result.
 */
package com.dravivex.qiniu;

/**
 * Where an uploaded picture ended up, so its address is "http://" + host + "/" + resourcekey.
 */
public class QiNiuResult {

	private String host;

	private String resourcekey;

	/**
	 * Takes the host and resource key of the token the picture was uploaded with.
	 */
	public QiNiuResult(QiNiuToken token) {
		this.host = token.getHost();
		this.resourcekey = token.getResKey();
	}

	public String getHost() {
		return host;
	}

	public String getResourcekey() {
		return resourcekey;
	}
}
