package standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import com.sun.net.httpserver.Headers;

import kd.ebg.aqap.business.apply.atomic.IApply;
import kd.ebg.aqap.business.apply.atomic.IQueryApply;
import kd.ebg.aqap.business.apply.bank.BankApplyRequest;
import kd.ebg.aqap.business.apply.bank.BankQueryApplyRequest;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.atomic.ITodayBatchBalance;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.payment.atomic.AbstractCheckImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.handler.AbstractBizHandler;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.repository.CertRepository;
import kd.ebg.aqap.common.model.repository.PaymentInfoRepository;
import kd.ebg.aqap.common.model.repository.SettBankKeyWordsRepository;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.sftp.SftpClientImp;
import kd.ebg.aqap.proxy.oversea.AbstractOverseaHandler;
import kd.ebg.aqap.proxy.oversea.utils.OverseaDBHelper;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * The platform's part of a run, shared by the start and the tests: finds the bank versions on the
 * class path, sets up the request context with the front-end pointed at a loopback stand-in, runs one
 * registered service the way the platform calls it, and returns what it gave and what it sent.
 */
public class ServiceRunner {

    /** A URL, a host name or an IPv4 address, other than this machine's. */
    private static final Pattern ANOTHER_MACHINE = Pattern.compile(
            "^(?!.*(127\\.0\\.0\\.1|localhost))(https?://.*|([a-z0-9-]+\\.)+[a-z]{2,}\\b.*|\\d{1,3}(\\.\\d{1,3}){3}\\b.*)$");

    /** What a run gave: the balances, detail lines or payments; the error it raised; the requests sent. */
    public static class Result {
        public final List<Object> items = new ArrayList<>();
        public RuntimeException error;
        public List<String> sent = new ArrayList<>();
        /** The path and the headers of each request sent over HTTP, in the order of sent. */
        public List<String> paths = new ArrayList<>();
        public List<Headers> headers = new ArrayList<>();
        /** The requests the front proxy received. */
        public List<String> proxySent = new ArrayList<>();

        public List<String> lines() {
            List<String> lines = items.stream().map(ServiceRunner::describe).collect(Collectors.toList());
            if (error != null) {
                StringBuilder line = new StringBuilder("error: " + error.getMessage());
                for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause()) {
                    line.append(" <- ").append(cause.getMessage());
                }
                lines.add(line.toString());
            }
            return lines;
        }
    }

    /** Every bank version's metadata class on the class path, initialised, by bank version ID. */
    public static Map<String, BankMetaDataCollector> bankVersions() throws IOException {
        Map<String, BankMetaDataCollector> versions = new TreeMap<>();
        for (String className : metaDataClassNames()) {
            try {
                Class<?> type = Class.forName(className, false, ServiceRunner.class.getClassLoader());
                if (BankMetaDataCollector.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
                    BankMetaDataCollector meta = (BankMetaDataCollector) type.getDeclaredConstructor().newInstance();
                    if (meta instanceof FBEMetaDataTemplate) {
                        ((FBEMetaDataTemplate) meta).init();
                    }
                    versions.put(meta.getBankVersionID(), meta);
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new IllegalStateException("cannot load " + className, e);
            }
        }
        return versions;
    }

    private static List<String> metaDataClassNames() throws IOException {
        List<String> names = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path path = Path.of(entry);
            if (Files.isDirectory(path)) {
                try (Stream<Path> files = Files.walk(path)) {
                    files.map(f -> path.relativize(f).toString().replace(File.separatorChar, '/')).forEach(names::add);
                }
            } else if (entry.endsWith(".jar") && Files.exists(path)) {
                try (JarFile jar = new JarFile(entry)) {
                    jar.stream().map(e -> e.getName()).forEach(names::add);
                }
            }
        }
        return names.stream()
                .filter(n -> n.startsWith("kd/ebg/aqap/banks/") && n.endsWith(".class") && !n.contains("$"))
                .filter(n -> n.substring(n.lastIndexOf('/') + 1).matches("(?i).*(meta|mate).*\\.class"))
                .map(n -> n.substring(0, n.length() - 6).replace('/', '.'))
                .collect(Collectors.toList());
    }

    /** The registered service of that simple or full class name. */
    public static Class<? extends IBankService> service(BankMetaDataCollector meta, String name) {
        List<Class<? extends IBankService>> found = meta.getBizImplClasses().stream()
                .filter(c -> c.getSimpleName().equals(name) || c.getName().equals(name))
                .distinct().collect(Collectors.toList());
        if (found.size() != 1) {
            throw new IllegalArgumentException((found.isEmpty() ? "no service " : "more than one service ") + name
                    + " in " + meta.getBankVersionID() + ": " + found);
        }
        return found.get(0);
    }

    /** Runs one registered service of a bank version on a request, against a new front-end stand-in. */
    public static Result run(String bankVersionID, String serviceName, Request request) throws IOException {
        BankMetaDataCollector meta = bankVersions().get(bankVersionID);
        if (meta == null) {
            throw new IllegalArgumentException("no bank version " + bankVersionID);
        }
        Class<? extends IBankService> serviceClass = service(meta, serviceName);
        FBEMetaDataTemplate template = meta instanceof FBEMetaDataTemplate ? (FBEMetaDataTemplate) meta : null;
        String charset = template != null && template.getCharSet() != null ? template.getCharSet() : "UTF-8";
        String protocol = template != null ? template.getExchangeProtocol() : "HTTP";
        Result result = new Result();
        try (FrontEnd frontEnd = FrontEnd.start(protocol, charset, request.frontEndKeyStore);
             FrontEnd proxy = names(request, "{proxyPort}") || !request.proxyReplies.isEmpty() ? FrontEnd.start("HTTP", charset, null) : null;
             SshServer sftp = names(request, "{sftpPort}") ? sftpServer(request) : null) {
            frontEnd.reply(request.replies.toArray(new String[0]));
            String port = String.valueOf(frontEnd.port());
            if (proxy != null) {
                proxy.reply(request.proxyReplies.toArray(new String[0]));
            }
            if (request.frontEndTrustStore != null) {
                System.setProperty("javax.net.ssl.trustStore", request.frontEndTrustStore);
            }
            EBContext context = new EBContext();
            context.setBankVersionID(bankVersionID);
            context.setCustomID(request.customID);
            context.setBankLoginID(request.bankLoginID);
            context.setCharsetName(charset);
            context.setExchangeProtocol(protocol);
            request.bankParameters.forEach((k, v) -> context.getBankParameters().put(k, v.replace("{port}", port)
                    .replace("{proxyPort}", proxy != null ? String.valueOf(proxy.port()) : "")
                    .replace("{sftpPort}", sftp != null ? String.valueOf(sftp.getPort()) : "")));
            // the front-end is this machine, whatever the file says
            if (!context.getBankParameters().getOrDefault("ip", "").contains("127.0.0.1")) {
                context.getBankParameters().put("ip", "127.0.0.1");
            }
            context.getBankParameters().put("exchangePort", port);
            // properties keep their defaults unless the file sets them
            BankPropertyConfig properties = meta.getPropertyConfig();
            if (properties != null && properties.getAllPropertyConfigItems() != null) {
                for (PropertyConfigItem item : properties.getAllPropertyConfigItems()) {
                    if (item.getDefaultValues() != null && !item.getDefaultValues().isEmpty()) {
                        context.getPropertyValues().put(item.getKey(), item.getDefaultValues().get(0));
                    }
                }
            }
            context.getPropertyValues().putAll(request.properties);
            EBContext.setContext(context);
            // login settings the file leaves out keep their defaults, but for an address of another machine
            for (BankLoginConfig config : meta.getBankLoginConfig()) {
                String key = config.getKey().getBankConfigId();
                if (!StringUtils.isEmpty(config.getDefaultValue()) && !context.getBankParameters().containsKey(key)
                        && !ANOTHER_MACHINE.matcher(config.getDefaultValue()).find()) {
                    context.getBankParameters().put(key, config.getDefaultValue());
                }
            }
            request.certs.forEach((key, bytes) -> {
                String[] keyAcc = key.split("@", 2);
                SpringContextUtil.getBean(UserCertRepository.class).save(keyAcc[0], context.getBankLoginID(),
                        context.getCustomID(), keyAcc.length > 1 ? keyAcc[1] : null, cert(bytes, context));
            });
            request.platformCerts.forEach((key, bytes) ->
                    SpringContextUtil.getBean(CertRepository.class).save(bankVersionID, key, cert(bytes, context)));
            request.clearingBanks.forEach(SpringContextUtil.getBean(SettBankKeyWordsRepository.class)::save);
            PaymentInfoRepository payments = SpringContextUtil.getBean(PaymentInfoRepository.class);
            request.payments.values().stream().filter(p -> p.getBankDetailSeqID() != null).forEach(payments::save);
            // the payments of the run are the ones the platform has already sent, as far as the bank's files go
            OverseaDBHelper.savePaymentInfos(request.payments.values().stream()
                    .filter(p -> p.getBankDetailSeqID() != null).collect(Collectors.toList()));
            try {
                deliver(meta, request.files, context);
                call(serviceClass.getDeclaredConstructor().newInstance(), request, result);
            } catch (RuntimeException e) {
                result.error = e;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                EBContext.setContext(null);
                result.sent = frontEnd.received();
                result.paths = frontEnd.paths();
                result.headers = frontEnd.headers();
                result.proxySent = proxy != null ? proxy.received() : result.proxySent;
            }
        }
        return result;
    }

    private static boolean names(Request request, String placeholder) {
        return request.bankParameters.values().stream().anyMatch(v -> v.contains(placeholder));
    }

    /**
     * The bank's SFTP server: the SFTP client stand-in's local folder on 127.0.0.1, for
     * the file's sftpUserName and sftpPwd, with the upload folder its sftpUploadPath names.
     */
    private static SshServer sftpServer(Request request) throws IOException {
        Path root = SftpClientImp.localFolder();
        Files.createDirectories(root.resolve(request.bankParameters.getOrDefault("sftpUploadPath", "").replaceFirst("^/+", "")));
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> user.equals(request.bankParameters.get("sftpUserName"))
                && password.equals(request.bankParameters.get("sftpPwd")));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        return server;
    }

    /** A stored certificate as the platform keeps an upload: its bytes as version 0 (plain) cipher text. */
    private static CertInfo cert(byte[] bytes, EBContext context) {
        CertInfo cert = new CertInfo();
        cert.setCustomID(context.getCustomID());
        cert.setFileContent("0:" + Base64.getEncoder().encodeToString(bytes));
        return cert;
    }

    /** Hands each file the bank left to every file handler of the bank version, as the platform does once it has them. */
    private static void deliver(BankMetaDataCollector meta, Map<String, String> files, EBContext context)
            throws IOException, ReflectiveOperationException {
        if (files.isEmpty()) {
            return;
        }
        Path dir = Files.createTempDirectory("bank-files");
        try {
            for (Map.Entry<String, String> file : files.entrySet()) {
                Path path = Files.writeString(dir.resolve(file.getKey()), file.getValue(), Charset.forName(context.getCharsetName()));
                for (Class<? extends AbstractBizHandler> type : meta.getOverseaHandlerClasses()) {
                    AbstractOverseaHandler handler = (AbstractOverseaHandler) type.getDeclaredConstructor().newInstance();
                    handler.initContext(context);
                    handler.handle(path.toFile());
                }
            }
        } finally {
            try (Stream<Path> left = Files.walk(dir)) {
                left.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    private static void call(IBankService service, Request request, Result result) {
        List<PaymentInfo> payments = new ArrayList<>(request.payments.values());
        if (service instanceof IPretreat) {
            payments.forEach(((IPretreat) service)::appendData);
            result.items.addAll(payments);
        } else if (service instanceof AbstractCheckImpl) {
            result.items.addAll(((AbstractCheckImpl) service).doBiz(new BankPayRequest(payments)).getPaymentInfos());
        } else if (service instanceof IPay) {
            IPay pay = (IPay) service;
            for (List<PaymentInfo> batch : batches(payments, pay.getBatchSize())) {
                payerAccount(batch, request);
                result.items.addAll(paid(pay.pay(new BankPayRequest(batch)), batch));
            }
        } else if (service instanceof IQueryPay) {
            IQueryPay query = (IQueryPay) service;
            for (List<PaymentInfo> batch : batches(payments, query.getBatchSize())) {
                payerAccount(batch, request);
                result.items.addAll(paid(query.queryPay(new BankPayRequest(batch)), batch));
            }
        } else if (service instanceof ITodayBatchBalance) {
            ITodayBatchBalance balance = (ITodayBatchBalance) service;
            for (List<BankAcnt> accounts : batches(request.accounts, balance.limit())) {
                BankBalanceRequest balanceRequest = balanceRequest(accounts.get(0), request);
                balanceRequest.setBankAcntList(accounts);
                result.items.addAll(balance.doBiz(balanceRequest).getBalances());
            }
        } else if (service instanceof IBalance || service instanceof IHisBalance) {
            for (BankAcnt acnt : request.accounts) {
                BankBalanceRequest balanceRequest = balanceRequest(acnt, request);
                result.items.addAll((service instanceof IBalance ? ((IBalance) service).balance(balanceRequest)
                        : ((IHisBalance) service).doBiz(balanceRequest)).getBalances());
            }
        } else if (service instanceof IDetail || service instanceof IHisDetail) {
            for (BankAcnt acnt : request.accounts) {
                BankDetailRequest detailRequest = detailRequest(acnt, request);
                // a service for both answers today's statement when the range is today alone
                boolean today = request.startDate.equals(LocalDate.now()) || !(service instanceof IHisDetail);
                result.items.addAll((service instanceof IDetail && today ? ((IDetail) service).detail(detailRequest)
                        : ((IHisDetail) service).hisDetail(detailRequest)).getDetails());
            }
        } else if (service instanceof IApply) {
            for (BankAcnt acnt : request.accounts) {
                BankApplyRequest applyRequest = new BankApplyRequest();
                applyRequest.setAcnt(acnt);
                applyRequest.setBsnStr(request.bsnStr);
                result.items.add(((IApply) service).doBiz(applyRequest));
            }
        } else if (service instanceof IQueryApply) {
            for (BankAcnt acnt : request.accounts) {
                BankQueryApplyRequest queryRequest = new BankQueryApplyRequest();
                queryRequest.setAccountNo(acnt.getAccNo());
                queryRequest.setThirdVoucher(request.thirdVoucher);
                result.items.add(((IQueryApply) service).doBiz(queryRequest));
            }
        } else {
            throw new IllegalArgumentException(service.getClass().getName() + " is no service the start can run");
        }
    }

    /** The payer's account of the batch, as the platform keeps it, in the context: the request's account of that number. */
    private static void payerAccount(List<PaymentInfo> batch, Request request) {
        String accNo = batch.get(0).getAccNo();
        BankAcnt acnt = request.accounts.stream().filter(a -> a.getAccNo().equals(accNo)).findFirst().orElseGet(() -> {
            BankAcnt payer = new BankAcnt();
            payer.setAccNo(accNo);
            return payer;
        });
        startRequest(acnt);
    }

    /** A new request of the platform about that account: the account in the context, a new request sequence. */
    private static void startRequest(BankAcnt acnt) {
        EBContext.getContext().setAcnt(acnt);
        EBContext.getContext().setBankRequestSeq(Sequence.genSequence());
    }

    /** The payments a service gave back; where it gave none, the batch's, their outcome unknown unless it set one. */
    private static List<PaymentInfo> paid(EBBankPayResponse response, List<PaymentInfo> batch) {
        if (response != null && response.getPaymentInfos() != null) {
            return response.getPaymentInfos();
        }
        batch.stream().filter(p -> p.getState() == null)
                .forEach(p -> EBGBusinessUtils.setPaymentState(p, PaymentState.UNKNOWN, "no reply from the service", null, null));
        return batch;
    }

    private static BankDetailRequest detailRequest(BankAcnt acnt, Request request) {
        startRequest(acnt);
        BankDetailRequest detailRequest = new BankDetailRequest();
        detailRequest.setAcnt(acnt);
        detailRequest.setBankCurrency(acnt.getCurrency());
        detailRequest.setStartDate(request.startDate);
        detailRequest.setEndDate(request.endDate);
        return detailRequest;
    }

    private static BankBalanceRequest balanceRequest(BankAcnt acnt, Request request) {
        startRequest(acnt);
        BankBalanceRequest balanceRequest = new BankBalanceRequest();
        balanceRequest.setAcnt(acnt);
        balanceRequest.setBankCurrency(acnt.getCurrency());
        balanceRequest.setStartDate(request.startDate);
        balanceRequest.setEndDate(request.endDate);
        return balanceRequest;
    }

    /** The items in runs of at most size; 0 or less: all in one. */
    private static <T> List<List<T>> batches(List<T> items, int size) {
        List<List<T>> batches = new ArrayList<>();
        int step = size > 0 ? size : Math.max(items.size(), 1);
        for (int from = 0; from < items.size(); from += step) {
            batches.add(new ArrayList<>(items.subList(from, Math.min(from + step, items.size()))));
        }
        return batches;
    }

    /** A bean as "Type{field=value, ...}", its null and empty fields left out. */
    public static String describe(Object bean) {
        List<String> fields = new ArrayList<>();
        for (Class<?> type = bean.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(bean);
                    if (value != null && !(value instanceof Map && ((Map<?, ?>) value).isEmpty())) {
                        fields.add(field.getName() + "=" + (value instanceof BankAcnt ? ((BankAcnt) value).getAccNo() : value));
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    fields.add(field.getName() + "=?");
                }
            }
        }
        return bean.getClass().getSimpleName() + "{" + String.join(", ", fields) + "}";
    }
}
