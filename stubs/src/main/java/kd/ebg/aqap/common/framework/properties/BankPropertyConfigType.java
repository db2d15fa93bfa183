package kd.ebg.aqap.common.framework.properties;

/** Stand-in for the platform: the groups a bank property is shown in. */
public enum BankPropertyConfigType {
    BAL_DETAIL_PARAM("bal_detail_param"),
    PAY_BIZ_PARAM("pay_biz_param"),
    PAY_FOR_SALARY_PARAM("pay_for_salary_param"),
    UPLOAD_PARAM("upload_param");

    private final String name;

    BankPropertyConfigType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
