/*
 * Turns a balance request into the text sent for the current balance of one account. createBody
 * writes an XML document around the account number, and packTodayBalance prepends the header that
 * Packer builds from the balance business code and that body's length.
 */
package kd.ebg.aqap.banks.adbc.dc.services.balance;

import kd.ebg.aqap.banks.adbc.dc.constants.Constants;
import kd.ebg.aqap.banks.adbc.dc.services.Packer;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.egf.common.context.RequestContextUtils;

/**
 * Builds the today's balance query (eb.qry.001.1) for the request's account: the body first, then
 * the header that carries its length.
 */
public class TodayBalancePacker {

    public String packTodayBalance(BankBalanceRequest request) {
        String body = createBody(request.getAcnt().getAccNo());
        String bodyLen = Packer.getLength(body);
        String header = Packer.createHeadMessage(Constants.BIZ_CODE_BALANCE, bodyLen, null);
        return header + body;
    }

    private String createBody(String accountNo) {
        StringBuilder sbBody = new StringBuilder();
        // The encoding named in the prolog is read from the request context on each call, not
        // fixed.
        sbBody.append("<?xml version=\"1.0\" encoding=\"").append(RequestContextUtils.getCharset()).append("\"?>\r\n");
        sbBody.append("<Document xmlns=\"").append(Constants.BIZ_CODE_BALANCE).append("\">\r\n");
        sbBody.append("<InqAccount>");
        sbBody.append("<Account>").append(accountNo).append("</Account>");
        sbBody.append("</InqAccount>");
        sbBody.append("</Document>");
        return sbBody.toString();
    }
}
