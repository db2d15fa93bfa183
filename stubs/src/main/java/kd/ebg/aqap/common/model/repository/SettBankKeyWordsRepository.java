package kd.ebg.aqap.common.model.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform: the clearing banks' numbers, each by a keyword of the bank's name (as kept
 * on the platform's clearing bank page); kept in memory.
 */
public class SettBankKeyWordsRepository {
    private final Map<String, String> bankNoByKeyWord = new ConcurrentHashMap<>();

    /** The number of the clearing bank whose keyword the bank name contains (the longest such keyword), or null. */
    public String matchBankNoByKey(String bankName) {
        if (bankName == null) {
            return null;
        }
        String found = null;
        for (String keyWord : bankNoByKeyWord.keySet()) {
            if (bankName.contains(keyWord) && (found == null || keyWord.length() > found.length())) {
                found = keyWord;
            }
        }
        return found == null ? null : bankNoByKeyWord.get(found);
    }

    public void save(String keyWord, String bankNo) {
        bankNoByKeyWord.put(keyWord, bankNo);
    }
}
