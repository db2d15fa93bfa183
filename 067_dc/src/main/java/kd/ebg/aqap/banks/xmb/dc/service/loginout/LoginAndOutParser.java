package kd.ebg.aqap.banks.xmb.dc.service.loginout;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xmb.dc.Parser;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;

public class LoginAndOutParser{
	/**
	 * 当前类的日志
	 */
	static EBGLogger logger = EBGLogger.getInstance().getLogger(LoginAndOutParser.class);

	/**
	 * 解析登录返回的文件
	 * @param returnMsg 登录的返回文件
	 * @param sequenceComm 调用应用接口的流水号
	 */
	public static String parserSessionId(String returnMsg,String sequenceComm) throws EBServiceException{
		BankResponse response = Parser.parserMsgHead(returnMsg);
		// Only "0000", in any letter case, counts as success. A null response code also makes
		// equalsIgnoreCase false, so it throws too.
		if(!"0000".equalsIgnoreCase(response.getResponseCode())){
			throw EBExceiptionUtil.serviceException(String.format(
					ResManager.loadKDString("登录失败,响应代码：%1$s响应信息：%2$s",
							"LoginAndOutParser_2","ebg-aqap-banks-xmb-dc",new Object[0]),response.getResponseCode(), response.getResponseMessage()));
		}
		String sessionId = Parser.parserSessionID(returnMsg);
		// The log shows only whether an id came back and masks its value.
		logger.info("本次获得的会话编号,sessionId:" + (sessionId == null ? "null" : "******"));
		return sessionId;
	}
}
