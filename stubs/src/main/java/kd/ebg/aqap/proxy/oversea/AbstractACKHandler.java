package kd.ebg.aqap.proxy.oversea;

import java.io.File;
import java.util.List;

import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.utils.OverseaDBHelper;

/**
 * Stand-in for the platform: the handler template of a bank's payment acknowledgement files; the
 * connector's processFile sets the states of the submitted payments a file reports on (found through
 * OverseaDBHelper) and returns them, and handle keeps them.
 */
public abstract class AbstractACKHandler extends AbstractOverseaHandler {

    protected abstract List<PaymentInfo> processFile(File file);

    @Override
    public void handle(File file) {
        if (isNeedToProcessFile(file.getName())) {
            OverseaDBHelper.savePaymentInfos(processFile(file));
        }
    }
}
