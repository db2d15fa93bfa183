/*
 * Base for HSB_DC payment result queries. It fixes batches at one payment and sends with the form
 * and GBK headers from HSB_DC_Packer. Subclasses supply the message, the reply parsing and the
 * transaction code.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment;

import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Packer;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * 付款结果查询：每批一笔（代发工资按批次号一批一次）；各交易给出自己的报文、应答解析和交易码。
 */
public abstract class HsbDcQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public void configFactory(ConnectionFactory connFactory) {
        HSB_DC_Packer.configFactory(connFactory);
    }

    @Override
    public String getDeveloper() {
        return "ebg_dev";
    }
}
