/*
 * Runs the WECHAT_DC detail service through ServiceRunner with request text built from key=value
 * lines and scripted "--- reply" blocks. It then checks the DetailInfo items parsed from the
 * downloaded bills, the paths and bodies that were sent, and the error text. The trade-bill path
 * covers one request per day, with the sign checked by hand. The fund-flow path covers one request
 * per configured account type over TLS, and a reply saying no bill exists is taken as an empty
 * result.
 */
package kd.ebg.aqap.banks.wechat.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import kd.ebg.aqap.common.model.DetailInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** The WECHAT_DC detail service, run the platform's way against the front-end stand-in. */
class WechatDcServicesTest {
    private static final String ACCOUNT = "property.wechat_dc_appId@M1=wxA\nproperty.wechat_dc_businessId@M1=M1\n"
            + "cert.wechat_dc_sign_key@M1=KEY\naccount=M1 CNY\nstartDate=2026-12-01\n";
    private static final String HEAD = "交易时间,公众账号ID,商户号\n";
    /**
     * The summary section that closes every bill. Like the rows, its values carry a leading
     * backquote, which the parser must strip.
     */
    private static final String TOTAL = "总交易单数,应结订单总金额\n`0,`0.00\n";

    /**
     * Builds one 24-column trade row. The time is column 1, the order number is column 6 and
     * becomes the bank detail number, the amount is column 13 and the fee is column 23.
     */
    private static String row(String time, String order, String amount, String fee) {
        return "`" + time + ",`wxA,`M1,`0,`D1,`" + order + ",`M001,`o1,`NATIVE,`SUCCESS,`CMB,`CNY,`" + amount
                + ",`0,`0,`0,`0,`0,`,`,`Book,`,`" + fee + ",`0.6%\n";
    }

    private static Result run(String request) throws Exception {
        return ServiceRunner.run("WECHAT_DC", "DetailImpl", Request.parse(request));
    }

    @Test
    void detailDownloadsOneSignedTradeBillPerDay() throws Exception {
        // The range covers two days, so two reply blocks are scripted. The second holds only a
        // header and a total, adds no rows, and leaves exactly two items.
        Result r = run(ACCOUNT + "endDate=2026-12-02\n--- reply\n" + HEAD + row("2026-12-01 10:11:12", "W1", "100.00", "0.60000")
                + row("2026-12-01 11:00:00", "W2", "-30.00", "-0.18600") + TOTAL + "--- reply\n" + HEAD + TOTAL);
        assertEquals(2, r.items.size());
        DetailInfo sale = (DetailInfo) r.items.get(0);
        DetailInfo refund = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("100.00"), sale.getCreditAmount());
        assertEquals("W1", sale.getBankDetailNo());
        // A negative amount becomes a positive debit. The fee -0.18600 comes out as 0.18, which
        // shows the third decimal is cut off rather than rounded up to 0.19.
        assertEquals(new BigDecimal("30.00"), refund.getDebitAmount());
        assertEquals(new BigDecimal("0.18"), refund.getTransferCharge());
        assertEquals(List.of("/pay/downloadbill", "/pay/downloadbill"), r.paths);
        assertTrue(r.sent.get(1).contains("<bill_date>20261202</bill_date>"));
        // The nonce is random, so the test reads it back from the first request body before
        // rebuilding the sign.
        Matcher m = Pattern.compile("<nonce_str>(\\w+)</nonce_str><sign>(\\w+)</sign>").matcher(r.sent.get(0));
        assertTrue(m.find());
        // The expected sign is the parameters in name order joined by "&", then "&key=KEY",
        // MD5-hashed and upper-cased.
        assertEquals(DigestUtils.md5Hex("appid=wxA&bill_date=20261201&bill_type=ALL&mch_id=M1&nonce_str=" + m.group(1)
                + "&key=KEY").toUpperCase(), m.group(2));
    }

    @Test
    void detailRaisesTheBanksErrorAndRefusesToday() throws Exception {
        // A FAIL reply must raise an error whose message carries both the return code and the
        // error code.
        Result failed = run(ACCOUNT + "endDate=2026-12-01\n--- reply\n<xml><return_code>FAIL</return_code>"
                + "<return_msg>bad sign</return_msg><error_code>20001</error_code></xml>");
        assertTrue(failed.error.getMessage().contains("FAIL") && failed.error.getMessage().contains("20001"));
        // With no start date the service refuses the request, and nothing is sent.
        Result today = run(ACCOUNT.replace("startDate=2026-12-01\n", ""));
        assertTrue(today.error.getMessage().contains("当天"));
        assertTrue(today.sent.isEmpty());
    }

    /** A plain merchant's fund flow comes over the connector's own TLS client, once for each of its account types. */
    @Test
    void fundFlowReadsIncomeAndExpenseOfEachAccountTypeAndTakesNoBillAsEmpty() throws Exception {
        String keys = "../gateway/example/loopback.p12";
        // The single PKCS#12 file serves as both the front-end keystore and the merchant
        // certificate. Listing two account types, Basic and Fees, yields two fund-flow downloads.
        String plain = "frontEnd.keyStore=@" + keys + "\nfrontEnd.trustStore=@../gateway/example/loopback-trust.p12\nbank.ip=127.0.0.1:{port}\n"
                + "property.wechat_custom_type@M1=jnptsh\nproperty.wechat_finance_acc_type@M1=Basic,Fees\ncert.wechat_cert@M1=@" + keys + "\n"
                + ACCOUNT + "endDate=2026-12-01\n--- reply\n记账时间,微信支付业务单号,资金流水单号,业务名称,业务类型,收支类型,收支金额,账户结余,申请人,备注,凭证号\n";
        // The first reply is a fund-flow CSV with one income row and one expense row. The second
        // reply is a FAIL with NO_BILL_EXIST, which must add nothing and raise no error.
        Result r = run(plain + "`2026-12-01 10:00:00,`B1,`F1,`交易,`交易,`收入,`5.00,`105.00,`sys,`r,`V1\n"
                + "`2026-12-01 12:00:00,`B2,`F2,`提现,`提现,`支出,`50.00,`55.00,`sys,`,`V2\n资金流水总笔数,收入笔数\n`2,`1\n"
                + "--- reply\n<xml><return_code>FAIL</return_code><err_code>NO_BILL_EXIST</err_code></xml>\n");
        assertEquals(2, r.items.size());
        DetailInfo income = (DetailInfo) r.items.get(0);
        DetailInfo expense = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("5.00"), income.getCreditAmount());
        // For an expense row, the amount goes to the debit, the business name to the explanation
        // and the running balance to the balance.
        assertEquals(List.of(new BigDecimal("50.00"), "提现", new BigDecimal("55.00")), List.of(expense.getDebitAmount(), expense.getExplanation(), expense.getBalance()));
        assertEquals(List.of("/pay/downloadfundflow", "/pay/downloadfundflow"), r.paths);
        assertTrue(r.sent.get(0).contains("<account_type>Basic</account_type>") && r.sent.get(1).contains("<account_type>Fees</account_type>"));
        // A direction value that is neither of the two known ones makes parsing fail with the
        // service's parse-error message.
        Result unknown = run(plain + "`2026-12-01 10:00:00,`B1,`F1,`x,`x,`?,`1,`1,`s,`r,`V3\n");
        assertTrue(unknown.error.getMessage().contains("解析微信对账单发生异常"));
    }
}
