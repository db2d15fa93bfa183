/*
 * Downloads a file from the bank front end and returns it as GB18030 text. It sends a "size"
 * request to learn the length, then "get" requests that fetch the data in 10240-byte slices, then
 * a "quit" request. Every request goes through sendAndReceive, which opens its own connection,
 * writes a length-prefixed command from packSendCmd and reads length-prefixed replies with
 * receiveMessage. The get offsets and lengths are all derived from the size reply, so that request
 * comes first.
 */
package kd.ebg.aqap.banks.bjrcb.cmp.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.front.api.boot.utils.StringUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.log.EBGLogger;

public class FileUtil {
	private static final EBGLogger log = EBGLogger.getInstance().getLogger(FileUtil.class);
	/**
	 * Reassigned from ConnectionFactory.getInstanceAutoInit on every sendAndReceive call, so it
	 * holds the most recently obtained factory.
	 */
	private static ConnectionFactory connectionFactory = null;

	public static String getDetailFile(String fileName) throws EBServiceException {
		try {
			byte[] result = sendAndReceive(packSendCmd(fileName, "size", 0, 0), "size");
			if (!isOK(result)) {
				throw EBExceiptionUtil
						.serviceException(ResManager
								.loadKDString(
										"获取文件大小失败，无法继续获取交易明细文件信息，请检查相关网络通讯！",
										"FileUtil_0",
										"ebg-aqap-banks-bjrcb-cmp", new Object[0]));
			}
			// The second space-separated token of the size reply is parsed as the byte count; a
			// missing token or a non-number throws and is wrapped by the catch below.
			int fileSize = Integer.parseInt(StringUtils.byte2String(result).split(" ")[1]);
			if (fileSize < 0) {
				throw new IOException("Invalid file size: " + fileSize);
			}

			int maxSize = 10240;
			ByteArrayOutputStream completeFileData = new ByteArrayOutputStream(Math.min(fileSize, maxSize));
			// Example: 25000 bytes gives count 2 and odd 4480, so the loop fetches 10240 at offset
			// 0, 10240 at 10240 and 4480 at 20480. With 20480 bytes, odd is 0 and the third pass
			// breaks; with 0 bytes nothing is fetched.
			int count = fileSize / maxSize;
			int odd = fileSize % maxSize;
			int length = 0;
			for (int i = 0; i <= count; i++) {
				// no remaining partial chunk: all data has already been fetched
				if (i == count && odd == 0) {
					break;
				}
				if ((i != count) || (odd <= 0)) {
					length = maxSize;
				} else {
					length = odd;
				}
				byte[] fileContentByte = sendAndReceive(packSendCmd(fileName, "get", i * maxSize, length), "get");

				// the received chunk starts with a 2-byte prefix before the file data
				if (fileContentByte == null || fileContentByte.length < length + 2) {
					throw new IOException("Incomplete file chunk received at offset " + (i * maxSize));
				}
				// Skips the 2-byte prefix and keeps exactly the requested length, ignoring any
				// extra bytes.
				completeFileData.write(fileContentByte, 2, length);
			}
			// No reply is read for quit, and its null result is ignored.
			sendAndReceive(packSendCmd(fileName, "quit", 0, 0), "quit");

			String fileContent = StringUtils.bytes2String(completeFileData.toByteArray(), "GB18030");
			log.info("取回的文件内容：" + fileContent);
			return fileContent;
		} catch (Exception ex) {
			// Rethrows service exceptions as they are so they are not wrapped a second time.
			if ((ex instanceof EBServiceException)) {
				throw (EBServiceException) ex;
			}
			throw EBExceiptionUtil.serviceException(ex);
		}
	}

	private static byte[] sendAndReceive(String packSendCmd, String cmd) throws EBServiceException {
		connectionFactory = ConnectionFactory.getInstanceAutoInit();
		IConnection connection = null;
		byte[] resultMsg = null;
		try {
			// A fresh signed connection serves a single command and is closed in finally; a
			// failure while closing is only logged.
			connection = connectionFactory.createSignConnection();
			connection.openConnection();
			try (OutputStream os = connection.getOutputStream();
					InputStream is = connection.getInputStream()) {
				sendCMD(os, packSendCmd);
				if (cmd.equalsIgnoreCase("size")) {
					resultMsg = receiveMessage(is);
				} else if (cmd.equalsIgnoreCase("get")) {
					// A get reply has two messages: a status that must pass isOK, then the data
					// chunk.
					byte[] returnState = receiveMessage(is);
					if (!isOK(returnState)) {
						throw EBExceiptionUtil
								.serviceException(ResManager
										.loadKDString("接受数据异常，请检查网络通讯，银行前置机运行状况！",
												"FileUtil_1",
												"ebg-aqap-banks-bjrcb-cmp", new Object[0]));
					}
					resultMsg = receiveMessage(is);
				} else if (cmd.equalsIgnoreCase("quit")) {
				}
				return resultMsg;
			}
		} catch (Exception ex) {
			throw EBExceiptionUtil.serviceException(ex);
		} finally {
			if (connection != null)
				try {
					connection.closeConnection();
				} catch (Exception ex) {
					log.error(ex.toString());
				}
		}
	}

	private static boolean isOK(byte[] resultMsg) {
		// An empty or blank reply fails; otherwise characters 2–3 of the trimmed text must be "ok"
		// in any case, and a trimmed reply shorter than 4 characters throws
		// StringIndexOutOfBoundsException.
		if ((resultMsg.length == 0) || (StringUtils.byte2String(resultMsg).trim().equals(""))) {
			return false;
		}
		String s = StringUtils.byte2String(resultMsg).trim();
		if (s.substring(2, 4).equalsIgnoreCase("ok")) {
			return true;
		}
		return false;
	}

	private static byte[] receiveMessage(InputStream is) throws EBServiceException {
		// Each message starts with a 10-byte decimal length header followed by that many body
		// bytes.
		int headLength = 10;
		byte[] head = new byte[headLength];
		byte[] content = null;
		int curIndex = 0;
		int readIndex = 0;
		try {
			while (readIndex < headLength) {
				curIndex = is.read(head, readIndex, headLength - readIndex);
				if (curIndex < 0)
					break;
				readIndex += curIndex;
			}
			int contentSize = Integer.parseInt(StringUtils.byte2String(head));
			if (contentSize < 0) {
				throw new IOException("Invalid content length: " + contentSize);
			}

			ByteArrayOutputStream contentStream = new ByteArrayOutputStream(Math.min(contentSize, 10240));
			// The buffer holds at most 10240 bytes; a length of 0 gives an empty buffer and an
			// empty result.
			byte[] buffer = new byte[Math.min(contentSize, 10240)];
			curIndex = 0;
			for (readIndex = 0; readIndex < contentSize; readIndex += curIndex) {
				curIndex = is.read(buffer, 0, Math.min(buffer.length, contentSize - readIndex));
				// At end of stream the loop stops early and returns fewer bytes than the header
				// declared, which getDetailFile's length check rejects.
				if (curIndex < 0)
					break;
				contentStream.write(buffer, 0, curIndex);
			}
			content = contentStream.toByteArray();
		} catch (IOException ex) {
			log.error(ex.toString());
			throw EBExceiptionUtil.serviceException(ex);
		}
		log.info("接收文件的内容：" + StringUtils.byte2String(content));
		return content;
	}

	private static void sendCMD(OutputStream os, String cmdMsg) throws EBServiceException {
		try {
			log.info("将要发送的文件处理请求：" + cmdMsg);
			os.write(cmdMsg.getBytes());
			os.flush();
		} catch (IOException ex) {
			log.error(ex.toString());
			throw EBExceiptionUtil.serviceException(ex);
		}
	}

	// message layout: 10-digit length (command + 2), then "00", then the command text
	private static String packSendCmd(String fileName, String cmd, int offset, int length) {
		StringBuilder returnMsg = new StringBuilder();
		String cmdStr = "";
		// get and put add offset and length, quit is sent alone, and any other command gives empty
		// text.
		if ((cmd.equalsIgnoreCase("size")) || (cmd.equalsIgnoreCase("del"))) {
			cmdStr = cmd + " " + fileName;
		} else if ((cmd.equalsIgnoreCase("get")) || (cmd.equalsIgnoreCase("put"))) {
			cmdStr = cmd + " " + fileName + " " + offset + " " + length;
		} else if (cmd.equalsIgnoreCase("quit")) {
			cmdStr = cmd;
		}
		// Counted in the platform default charset. Example: "size a.txt" is 10 bytes, so the
		// message is "0000000012" + "00" + "size a.txt".
		long msgLength = cmdStr.getBytes().length;
		returnMsg.append(formatNumber(msgLength + 2L)).append("00").append(cmdStr);
		log.info("文件处理请求命令：" + returnMsg);
		return returnMsg.toString();
	}

	private static String formatNumber(long num) {
		NumberFormat numFormat = NumberFormat.getInstance();
		numFormat.setMinimumIntegerDigits(10);
		// Pads to ten digits and strips grouping commas, e.g. 12 becomes "0,000,000,012" and then
		// "0000000012".
		return numFormat.format(num).replaceAll(",", "");
	}
}
