package kd.ebg.egf.common.model.bank.login;

import lombok.AllArgsConstructor;
import lombok.Data;

/** Stand-in for the platform: what identifies a login setting, its ID among the bank version's settings. */
@Data
@AllArgsConstructor
public class BankLoginConfigKey {
    private String bankConfigId;
}
