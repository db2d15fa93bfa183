package kd.ebg.aqap.common.framework.bank.meta.template;

/**
 * Stand-in for the platform: the metadata template of bank versions reached through the platform's
 * proxy service on the customer's side; it keeps and makes the settings as FBEMetaDataTemplate does.
 */
public abstract class PNMetaDataTemplate extends FBEMetaDataTemplate {
}
