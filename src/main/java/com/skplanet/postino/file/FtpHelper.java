/*
 * Runs a chmod on an FTP server through Apache Commons Net. chmodFtp opens a new connection for
 * each call, using host and "user:password" from the URI. It sends a SITE chmod for the path
 * relative to the URI, then logs out and disconnects in a finally block. connect configures each
 * session for passive mode, binary transfers and a 1 MiB buffer.
 */
package com.skplanet.postino.file;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpHelper {
	public static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;
	public static final int DEFAULT_BLOCK_SIZE = 4 * 1024;

	public static boolean chmodFtp(URI destUri, String file, String mod) throws Exception {
		Logger logger = LoggerFactory.getLogger(FtpHelper.class);
		FTPClient ftp = null;
		boolean result = false;

		try {
			// The incoming ftp is null and connect builds its own client. If connect throws, ftp
			// stays null here, so the finally block skips logout, and connect has already
			// disconnected.
			ftp = connect(ftp, destUri.getHost(), destUri.getUserInfo());
			String relative = FileSystemHelper.getRelative(destUri);
			result = ftp.sendSiteCommand("chmod " + mod + " "
					+ relative + "/" + file);
			// A false reply throws, so whenever the method returns, the result is true.
			if (!result) {
				throw new Exception("chmod failed in ftp : ");
			}

			ftp.noop();
		} finally {
			if (ftp != null) {
				if (!ftp.logout()) {
					logger.error("ftp server logout failed");
				}
				disConnect(ftp);
			}
		}
		return result;
	}

	public static FTPClient connect(FTPClient ftp, String host, String userInfo)
			throws Exception {
		try {
			ftp = new FTPClient();
			ftp.connect(host);
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				throw new Exception("ftp connect failed : " + host);
			}
			String user = userInfo;
			// The user info must contain a colon. userpass[0] is the user and userpass[1] the
			// password.
			if (user == null) {
				throw new Exception("ftp userinfo not valid : " + userInfo);
			}
			String[] userpass = user.split(":");
			if (!ftp.login(userpass[0], userpass[1])) {
				throw new Exception("ftp login failed");
			}

			ftp.enterLocalPassiveMode();
			if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
				throw new Exception("setFileType failed in ftp");
			}
			ftp.setBufferSize(DEFAULT_BUFFER_SIZE);
		} catch (Exception e) {
			// Any failure after the client is created closes the socket before rethrowing.
			disConnect(ftp);

			throw e;
		}

		return ftp;
	}

	public static void disConnect(FTPClient ftp) throws IOException {
		// Does nothing for a null client or one that is not connected.
		if (ftp != null && ftp.isConnected()) {
			ftp.disconnect();
		}
	}
}
