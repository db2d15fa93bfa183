package kd.ebg.aqap.common.framework.handler;

/** Stand-in for the platform: the base of the handlers that read the files a bank leaves (e.g. over SFTP). */
public abstract class AbstractBizHandler {
}
