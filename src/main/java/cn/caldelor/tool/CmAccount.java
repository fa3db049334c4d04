/*
 * Mutable holder for one saved account; CmDBManager writes its public fields into a table row and
 * builds new instances from rows.
 */
package cn.caldelor.tool;

/**
 * 本地保存的账号：用户名、密码和最后登录时间（秒）
 */
public class CmAccount {

	public String username;

	public String password;

	public long time;

	public CmAccount(String username) {
		this.username = username;
	}

	public CmAccount(String username, long time) {
		this.username = username;
		this.time = time;
	}

	/**
	 * Stamps the current second from Tool.currentTimeStamp, whereas the one-argument constructor
	 * leaves password null and time 0.
	 */
	public CmAccount(String username, String password) {
		this(username, password, Tool.currentTimeStamp());
	}

	public CmAccount(String username, String password, long time) {
		this.username = username;
		this.password = password;
		this.time = time;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public String toString() {
		return username;
	}
}
