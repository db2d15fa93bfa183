package kd.ebg.aqap.proxy.oversea.bank;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.IOUtils;

import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.utils.GetKeyStoreHelper;
import kd.ebg.aqap.proxy.oversea.utils.OverseaDBHelper;
import kd.ebg.aqap.proxy.oversea.utils.PgpHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;
import kd.ebg.egf.common.framework.sftp.SftpClientImp;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.sdk.ebg.trd.proxy.pgp.SDKPrivateKey;
import kd.sdk.ebg.trd.proxy.pgp.SDKPublicKey;

/**
 * Stand-in for the platform: the payment template of banks paid by file over SFTP. doBiz packs the
 * batch into the file's content, encrypts and signs it with PGP where the bank parameter
 * "is_need_pgp" is "true" (keys "bank_pgp_public_key", "custom_pgp_private_key", passphrase
 * "custom_pgp_private_key_ciper"), puts it as getPayFileName into the SFTP folder "upload", keeps
 * the payments for the bank's acknowledgement files and marks them submitted.
 */
public abstract class AbstractOverseaPayImpl extends AbstractImpl implements IPay {

    protected abstract String getPayFileName(BankPayRequest request);

    public abstract String pack(BankPayRequest request);

    @Override
    public int getBatchSize() {
        return 0;
    }

    /** The query service that syncs this payment's state; none unless the connector names one. */
    public Class<? extends IQueryPay> defaultQueryClass() {
        return null;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        List<PaymentInfo> payments = request.getPaymentInfos();
        // packed first: a connector's file name may depend on what pack found in the batch
        byte[] content = pack(request).getBytes(Charset.forName(RequestContextUtils.getCharset()));
        String fileName = getPayFileName(request);
        if ("true".equalsIgnoreCase(RequestContextUtils.getBankParameterValue("is_need_pgp"))) {
            content = encryptAndSign(content);
        }
        SftpClientImp sftp = new SftpClientImp(RequestContextUtils.getBankParameterValue("ip"), port(), null, null,
                EBContext.getContext().getTimeOut());
        try {
            sftp.open();
            sftp.mkdirIfDirNotExist("/upload");
            sftp.cd("/upload");
            sftp.put(fileName, new ByteArrayInputStream(content));
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException("cannot send payment file " + fileName + ": " + e.getMessage(), e);
        } finally {
            sftp.close();
        }
        OverseaDBHelper.savePaymentInfos(payments);
        EBGBusinessUtils.setPaymentState(payments, PaymentState.SUBMITED, "payment file " + fileName + " sent to the bank",
                null, null);
        return new EBBankPayResponse(payments);
    }

    private static byte[] encryptAndSign(byte[] content) {
        PgpHelper pgp = PgpHelper.getInstance();
        Charset charset = Charset.forName(RequestContextUtils.getCharset());
        SDKPublicKey publicKey = pgp.readPublicKey(
                IOUtils.toInputStream(GetKeyStoreHelper.getPgpPublicKey("bank_pgp_public_key"), charset));
        String passphrase = RequestContextUtils.getBankParameterValue("custom_pgp_private_key_ciper");
        SDKPrivateKey privateKey = pgp.findSecretKey(pgp.readSecretKey(
                IOUtils.toInputStream(GetKeyStoreHelper.getPgpPrivateKey("custom_pgp_private_key"), charset)),
                passphrase == null ? new char[0] : passphrase.toCharArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new ByteArrayInputStream(content)) {
            pgp.encryptAndSign(out, in, publicKey, privateKey);
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        return out.toByteArray();
    }

    private static int port() {
        String port = RequestContextUtils.getBankParameterValue("exchangePort");
        return StringUtils.isEmpty(port) ? 0 : Integer.parseInt(port.trim());
    }
}
