/*
 * Looks up salary batch results page by page through the bank's CBE014 query. queryPay builds a
 * request with QueryPayPacker for the current start index and sends it over a newly opened
 * connection. It passes the reply and the shared QueryPayPage to QueryPayParser, which writes
 * results onto the request's PaymentInfo objects. After each page the loop reads the page counters
 * to decide whether to stop or to move the start forward by 15.
 */
package kd.ebg.aqap.banks.xmb.dc.service.payment.individual.salary;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;

public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay
{

    @Override
    public int getBatchSize()
    {
        return 500;
    }

    /**
     * 通信模板配置入口
     */
    @Override
    public void configFactory(ConnectionFactory factory)
    {
        super.configFactory(factory);
        // 设置指定的头部
        factory.setHttpHeader("Content-Type", "application/xml;charset=GBK");
    }

    @Override
    public String pack(BankPayRequest request)
    {
        return null;
    }

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request)
    {
        // 从下标为1开始，每次查询15笔
        QueryPayPage pageQuery = new QueryPayPage(1,0);
        List<PaymentInfo> paymentInfoList = request.getPaymentInfos();
        PaymentInfo[] paymentInfos = paymentInfoList.toArray(new PaymentInfo[paymentInfoList.size()]);
        while (true)
        {
            // received holds the count from before this page, so the difference after parsing is
            // how many records this page added.
            int received = pageQuery.getCurrentNum();
            try
            {
                //组装查询报文
                String rqstStr = new QueryPayPacker().packQueryPay(paymentInfos, pageQuery);
                //银行返回响应
                ConnectionFactory factory = this.getConnectionFactory();
                // The header is set on the factory before each connection is opened.
                factory.setHttpHeader("content-type", "application/xml; charset=GBK");
                IConnection conn = this.getConnection(factory);
                this.openConnection(conn);
                try (OutputStream os = getOutputStream(conn))
                {
                    // The output stream is closed after sending and before the input stream is
                    // opened, so the request is complete before the reply is read.
                    this.send(os, rqstStr);
                    this.closeOutputStreamQuietly(os);
                    try (InputStream is = this.getInputStream(conn))
                    {
                        String rspStr = this.recv(is);
                        this.closeInputStreamQuietly(is);
                        new QueryPayParser().parseQueryPay(paymentInfos, rspStr, pageQuery);
                    }
                }
            } catch (Exception e)
            {
                // Any failure while packing, sending, receiving or parsing is rethrown as a
                // service exception, which ends the whole query.
                throw EBExceiptionUtil.serviceException(e);
            }
            //当前笔数等于总笔数 || 本次返回少于15笔时结束
            if ((pageQuery.getCurrentNum() == pageQuery.getTotalRecord()) || (pageQuery.getCurrentNum() - received < 15))
            {
                // With 40 records, pages start at 1, 16 and 31; if the third page takes currentNum
                // from 30 to 40, it equals the total and the loop returns. A page that adds fewer
                // than 15 also ends the loop, even when the total has not been reached.
                return new EBBankPayResponse(Arrays.asList(paymentInfos));
            } else
            {
                //需要修改起始位置
                pageQuery.setStartPage(pageQuery.getStartPage() + 15);
            }
        }
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String rspStr)
    {
        return null;
    }

    @Override
    public String getDeveloper()
    {
        return null;
    }

    @Override
    public String getBizCode()
    {
        return "CBE014";
    }

    @Override
    public String getBizDesc()
    {
        return null;
    }
}
