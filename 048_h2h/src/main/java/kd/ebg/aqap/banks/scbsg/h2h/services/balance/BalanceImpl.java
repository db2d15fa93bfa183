/*
 * Answers a balance query for an SCB H2H account in two steps. First, when checkSubmitLock returns
 * false for the account and currency, it writes a one-line CSV request file and sends it over
 * SFTP. Then it returns the latest balance already stored in the oversea balance repository. The
 * request file is either plain text or PGP encrypted and signed, chosen by the is_need_pgp bank
 * parameter, and both ways leave it at the path the upload reads. The returned figures never come
 * from this upload, only from a record already saved.
 */
package kd.ebg.aqap.banks.scbsg.h2h.services.balance;

import com.google.common.collect.Lists;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.payment.cache.CachePayStorage;
import kd.ebg.aqap.common.utils.ISOCountryUtils;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.repository.OverseaBalanceRepository;
import kd.ebg.aqap.proxy.oversea.utils.FileContentWriterUtil;
import kd.ebg.aqap.proxy.oversea.utils.GetKeyStoreHelper;
import kd.ebg.aqap.proxy.oversea.utils.OverseaFileStorageUtil;
import kd.ebg.aqap.proxy.oversea.utils.OverseaSFTPUtils;
import kd.ebg.aqap.proxy.oversea.utils.PgpHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.CountryISOCode;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.file.FileCommonUtils;
import kd.sdk.ebg.trd.proxy.pgp.SDKPrivateKey;
import kd.sdk.ebg.trd.proxy.pgp.SDKPublicKey;
import kd.sdk.ebg.trd.proxy.pgp.SDKSecretKey;

import org.apache.commons.io.IOUtils;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        return null;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String s) {
        return null;
    }

    @Override
    public EBBankBalanceResponse balance(BankBalanceRequest bankBalanceRequest) {

        BankAcnt acnt = bankBalanceRequest.getAcnt();
        // One key per currency and account: for example, currency SGD and account 0123 give
        // scb_balance_SGD_0123, so each currency of the same account is checked separately.
        String key = "scb_balance_" + bankBalanceRequest.getBankCurrency() + "_" + acnt.getAccNo();

        // Upload errors are logged inside uploadQueryBalanceFile and never reach here, so the
        // repository read below always follows.
        if (!CachePayStorage.checkSubmitLock(key)) {
            //上传余额请求文件
            uploadQueryBalanceFile(bankBalanceRequest);
        }

        EBContext context = EBContext.getContext();
        OverseaBalanceRepository overseaBalanceRepository = SpringContextUtil.getBean(OverseaBalanceRepository.class);
        // Looks up by account number, customer ID, bank version ID and currency; the record may be
        // older than the request just uploaded.
        OverseaBalance balance = overseaBalanceRepository.getLastestBalance(acnt.getAccNo(), context.getCustomID(), context.getBankVersionID(), bankBalanceRequest.getBankCurrency());

        // A missing record is an exception rather than an empty response, so the query fails until
        // a balance for this account and currency has been stored.
        if (balance == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("渣打银行余额记录不存在，请先确认银行是否推送了对应的文件数据。", "BalanceImpl_0", "ebg-aqap-banks-scbsg-h2h", new Object[0]));
        }

        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setCurrentBalance(balance.getCurrentBalance());
        balanceInfo.setBankCurrency(bankBalanceRequest.getBankCurrency());
        balanceInfo.setAvailableBalance(balance.getAvailableBalance());
        balanceInfo.setBankAcnt(acnt);
        //获取余额的时间
        balanceInfo.setBalanceDateTime(balance.getBalanceDate());
        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
    }

    /**
     * The content has seven comma-separated fields: a gen8Sequence value, the geteChart2 country
     * code, account number, currency, today's date twice as dd/MM/yyyy, and N.
     */
    private void uploadQueryBalanceFile(BankBalanceRequest bankBalanceRequest) {
        StringBuilder sb = new StringBuilder();
        sb.append(Sequence.gen8Sequence()).append(",");

        BankAcnt acnt = bankBalanceRequest.getAcnt();
        String country = acnt.getCountry();
        CountryISOCode countryISOCode = ISOCountryUtils.getInstance().getCountryInfoByName(country);
        // An account whose country name has no ISO entry gets no file and no upload, but balance()
        // still goes on to the repository read.
        if (null == countryISOCode) {
            logger.info("根据账户的country:" + country + "未找到对应国家代码");
            return;
        }
        sb.append(countryISOCode.geteChart2()).
                append(",").append(acnt.getAccNo()).append(",").
                append(bankBalanceRequest.getBankCurrency()).append(",").
                append(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))).append(",").
                append(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))).append(",").
                append("N");
        //写入本地路径
        String originalFilePath = OverseaFileStorageUtil.getOverseaIgnoreFilePath(EBContext.getContext().getBankVersionID());
        String prefix = RequestContextUtils.getBankParameterValue("ftp_user_name");
        // The name is the ftp_user_name parameter, a dot, the current yyyyMMddHHmmss time, an
        // underscore, a second sequence separate from the one in the content, and the
        // .H2H-501-AERQ suffix.
        String filename = prefix + "." + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "_" + Sequence.gen8Sequence() + ".H2H-501-AERQ";
        // The PGP branch builds the same directory from the bank version ID with the same
        // filename, so the upload below can use this path either way.
        String filePath = originalFilePath + File.separator + filename;

        logger.info("渣打余额请求文件名:" + filename);

        String needPgp = RequestContextUtils.getBankParameterValue("is_need_pgp");
        try {
            // Only the text true, in any letter case, turns on encryption; a missing or other
            // value writes plain text.
            if ("true".equalsIgnoreCase(needPgp)) {
                encryBalanceFile(sb.toString(), filename);
            } else {
                try (FileOutputStream fileOutputStream = new FileOutputStream(FileCommonUtils.checkPath(filePath))) {
                    // This branch uses the request charset, whereas the PGP branch writes its
                    // plaintext copy as UTF-8.
                    try (OutputStreamWriter out = new OutputStreamWriter(fileOutputStream, RequestContextUtils.getCharset())) {
                        out.write(sb.toString());
                        out.flush();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("余额请求文件生成异常", e);
            // A failure to build the file skips the upload entirely.
            return;
        }
        //上传余额请求文件
        ChannelSftp channelSftp;
        try {
            channelSftp = OverseaSFTPUtils.getInstance().connect();
            logger.info("开始上传余额请求文件：" + filePath);
            OverseaSFTPUtils.getInstance().upload(filePath, channelSftp);
        } catch (Throwable e) {
            logger.error("上传余额请求文件异常", e);
        }
    }

    /**
     * pgp加密
     *
     * @param content     原文（csv内容）
     * @param filename    请求文件名
     * @throws Exception
     */
    private void encryBalanceFile(String content, String filename) throws Exception {
        // The bank's public key encrypts and the customer's private key, unlocked with the
        // custom_pgp_private_key_ciper parameter, signs; both are read as text in the request
        // charset.
        String pgpPublicKey = GetKeyStoreHelper.getPgpPublicKey("bank_pgp_public_key");
        String pgpPrivateKey = GetKeyStoreHelper.getPgpPrivateKey("custom_pgp_private_key");
        char[] password = RequestContextUtils.getBankParameterValue("custom_pgp_private_key_ciper").toCharArray();
        PgpHelper pgp = PgpHelper.getInstance();
        SDKSecretKey secretKey = pgp.readSecretKey(IOUtils.toInputStream(pgpPrivateKey, RequestContextUtils.getCharset()));
        SDKPrivateKey prKey = pgp.findSecretKey(secretKey, password);
        SDKPublicKey puKey = pgp.readPublicKey(IOUtils.toInputStream(pgpPublicKey, RequestContextUtils.getCharset()));


        EBContext context = EBContext.getContext();
        String dir = OverseaFileStorageUtil.getOverseaIgnoreFilePath(context.getBankVersionID());
        File file = FileCommonUtils.getFileByPath(dir);
        if (!file.exists()) {
            file.mkdirs();
        }

        // The plaintext is kept beside the encrypted file as origin_ plus the request filename,
        // and only the unprefixed file is uploaded.
        String originPath = dir + File.separator + "origin_" + filename;
        File originFile = FileCommonUtils.getFileByPath(originPath);
        if (!originFile.exists()) {
            boolean newFile = originFile.createNewFile();
            logger.info("createNewFile:{}", newFile);
        }
        String filePath = dir + File.separator + filename;
        logger.info("开始生成原始余额查询请求文件：" + originPath);
        // The plaintext must be fully written before the input stream below opens it, because
        // encryption reads the file, not the content string.
        FileContentWriterUtil.writeUTF8FileContent(originPath, content);
        logger.info("生成原始余额查询请求文件成功。");

        logger.info("开始加密原始余额查询请求文件：" + filePath);
        try (FileOutputStream fileOutputStream = new FileOutputStream(FileCommonUtils.getFileByPath(filePath))) {
            try (FileInputStream fileInputStream = new FileInputStream(FileCommonUtils.getFileByPath(originPath))) {
                // Encrypts and signs in one pass; any exception propagates to
                // uploadQueryBalanceFile, which then skips the upload.
                pgp.encryptAndSign(fileOutputStream, fileInputStream, puKey, prKey);
            }
        }
        logger.info("生成加密余额查询请求文件成功。");
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}
