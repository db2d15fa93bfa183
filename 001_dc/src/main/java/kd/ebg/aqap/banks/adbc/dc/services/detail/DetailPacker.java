/*
 * Builds the request message for the transaction detail query, business code eb.qry.023.1. The
 * message is a header from Packer, carrying the body length, followed by an XML body that names
 * the account and the request's start date. The page tag passed in is not sent to the bank; it
 * only appears in the error text if building the body fails.
 */
package kd.ebg.aqap.banks.adbc.dc.services.detail;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.adbc.dc.services.Packer;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetailPacker {
    private static final Logger logger = LoggerFactory.getLogger(DetailPacker.class);

    public String packDetail(BankDetailRequest rqst, String pageTag) {
        logger.info("历史账户汇划交易请求时间-----开始---packHisDetail");
        BankAcnt backAcnt = rqst.getAcnt();
        String body = createBody(rqst, backAcnt.getAccNo(), pageTag);
        String bodyLen = Packer.getLength(body);
        String header = Packer.createHeadMessage("eb.qry.023.1", bodyLen,null);
        String reqMsg = header + body;
        return reqMsg;
    }
    private String createBody(BankDetailRequest rqst, String accountNo, String pageTag) {
        StringBuilder sbBody = new StringBuilder();
        // Only the start date is sent; DetailImpl walks the range by moving this date one day at a
        // time.
        String requestTime = LocalDateUtil.formatDate(rqst.getStartDate(), "yyyy-MM-dd");
        logger.info("账户汇划交易明细请求时间-----开始---{}", requestTime);
        try {
            // The body always declares UTF-8, unlike the historical balance body, which uses the
            // request context charset.
            String encoding = "UTF-8";
            sbBody.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>\r\n");
            sbBody.append("<Document xmlns=\"").append("eb.qry.023.1").append("\">\r\n");
            sbBody.append("<InqAccount>");
            sbBody.append("<Account>").append(accountNo).append("</Account>"); // 账号
            sbBody.append("<Date>").append(requestTime).append("</Date>"); // 日期
            sbBody.append("</InqAccount>");
            sbBody.append("</Document>");
        } catch (Exception e) {
            // The message reports the request's page number and the page tag, with the cause
            // attached.
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("构造字节流失败，封装账户汇划明细报文失败 %1$s== %2$s:。","DetailPacker_1","ebg-aqap-banks-adbc-dc"),
                            rqst.getPageNum(), pageTag), e);
        }

        return sbBody.toString();
    }
}
