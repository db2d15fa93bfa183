package kd.ebg.aqap.proxy.oversea;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;

/**
 * Stand-in for the platform: the handler template of a bank's MT942 files (interim transaction reports
 * of today), or of files that serve in their place; the connector's processFile
 * reads one file into details, updated payments and balances, which handle keeps.
 */
public abstract class AbstractMT942Handler extends AbstractOverseaHandler {

    protected abstract void processFile(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList,
                                        List<OverseaBalance> balanceInfoList);

    @Override
    public void handle(File file) {
        if (!isNeedToProcessFile(file.getName())) {
            return;
        }
        List<OverseaDetail> details = new ArrayList<>();
        List<PaymentInfo> payments = new ArrayList<>();
        List<OverseaBalance> balances = new ArrayList<>();
        processFile(file, details, payments, balances);
        keep(details, payments, balances);
    }
}
