package kd.ebg.aqap.proxy.oversea;

import kd.ebg.aqap.common.framework.handler.AbstractBizHandler;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;
import kd.ebg.aqap.proxy.oversea.repository.OverseaBalanceRepository;
import kd.ebg.aqap.proxy.oversea.repository.OverseaDetailRepository;
import kd.ebg.aqap.proxy.oversea.utils.OverseaDBHelper;
import kd.ebg.aqap.proxy.swift.model.SwiftTextBlock;
import kd.ebg.egf.common.context.EBContext;

/**
 * Stand-in for the platform: what the oversea file handlers share. The platform gives each file that
 * a bank left to every handler of the bank version: initContext, then handle, which reads the file
 * where isNeedToProcessFile accepts its name and keeps what it gives (details, balances, payment
 * states) for the services to read.
 */
public abstract class AbstractOverseaHandler extends AbstractBizHandler {
    private static final Pattern TEXT_BLOCK = Pattern.compile("\\{4:(.*?)(?:\\n-\\}|\\z)", Pattern.DOTALL);

    protected EBContext context;

    public void initContext(EBContext ebContext) {
        this.context = ebContext;
    }

    public abstract boolean isNeedToProcessFile(String fileName);

    /** Reads the file, where the handler takes it, and keeps what it gives. */
    public abstract void handle(File file);

    /**
     * The text block of each SWIFT message in the file ("{4:" to "-}", the header blocks dropped),
     * parsed; a file without "{4:" is taken as the tags of one block.
     */
    protected List<SwiftTextBlock> readFileContentAsString(File file) throws Exception {
        String text = Files.readString(file.toPath(), StandardCharsets.UTF_8).replace("\r\n", "\n");
        List<SwiftTextBlock> blocks = new ArrayList<>();
        if (!text.contains("{4:")) {
            if (!text.isBlank()) {
                blocks.add(parsed(packToSwiftTextBlock(text.trim())));
            }
            return blocks;
        }
        Matcher matcher = TEXT_BLOCK.matcher(text);
        while (matcher.find()) {
            blocks.add(parsed(packToSwiftTextBlock(matcher.group(1).trim())));
        }
        return blocks;
    }

    /** Wraps the tags of a text block ("{4:" and "-}" lines stripped) into the block again. */
    protected String packToSwiftTextBlock(String content) {
        return "{4:\n" + content + "\n-}";
    }

    /** The root element of an XML file read in that charset (entities not expanded, no DOCTYPE). */
    protected Element getRootFromFile(File file, String charsetName) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        builder.setExpandEntities(false);
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return builder.build(new StringReader(Files.readString(file.toPath(), Charset.forName(charsetName)))).getRootElement();
    }

    /** Keeps details and balances for the detail and balance services, and the payments whose states were set. */
    protected void keep(List<OverseaDetail> details, List<PaymentInfo> payments, List<OverseaBalance> balances) {
        new OverseaDetailRepository().saveAll(details);
        new OverseaBalanceRepository().saveAll(balances);
        OverseaDBHelper.savePaymentInfos(payments);
    }

    private static SwiftTextBlock parsed(String text) {
        SwiftTextBlock block = new SwiftTextBlock();
        block.setUnParserText(text);
        block.parserText();
        return block;
    }
}
