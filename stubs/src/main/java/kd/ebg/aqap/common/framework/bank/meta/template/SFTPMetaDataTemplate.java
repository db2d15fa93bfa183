package kd.ebg.aqap.common.framework.bank.meta.template;

/**
 * Stand-in for the platform: the metadata template of bank versions that exchange files with the bank
 * over SFTP (payment files up, statement and acknowledgement files down, read by the version's
 * getOverseaHandlerClasses); it keeps and makes the settings as FBEMetaDataTemplate does.
 */
public abstract class SFTPMetaDataTemplate extends FBEMetaDataTemplate {
}
