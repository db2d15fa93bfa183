package kd.ebg.aqap.banks.xmb.dc.service.payment.individual.salary;

/**
 * Paging state of the salary payment state query: the start index sent as QSBS, the rows received so
 * far and the total the bank reports.
 */
public class QueryPayPage {
    /**
     * The start index of the next page.
     */
    private int startPage;
    private int currentNum;
    /**
     * Stays 0 until a reply sets it.
     */
    private int totalRecord;

    public QueryPayPage(int startPage, int currentNum) {
        this.startPage = startPage;
        this.currentNum = currentNum;
    }

    public int getStartPage() {
        return startPage;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public int getCurrentNum() {
        return currentNum;
    }

    public void setCurrentNum(int currentNum) {
        this.currentNum = currentNum;
    }

    public int getTotalRecord() {
        return totalRecord;
    }

    public void setTotalRecord(int totalRecord) {
        this.totalRecord = totalRecord;
    }
}
