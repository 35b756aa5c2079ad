/*
 * Holds one message's identity, application and channel names and start time as fixed values, plus
 * a timeout and log level that can change later. Msg reads it from Context and derives the
 * remaining time from startTime and timeOut.
 */
package mirevel.engine.context;

public class MsgContext {

	/**
	 * 唯一标识
	 */
	private final String messageId;
	/**
	 * 应用名称
	 */
	private final String appName;
	/**
	 * 渠道名称
	 */
	private final String channelName;
	/**
	 * 开始时间
	 */
	private final long startTime;
	/**
	 * 默认超时两分钟
	 */
	private long timeOut = 1000 * 60 * 2;
	/**
	 * 日志等级
	 */
	private String logLevel = "INFO";

	public MsgContext(String messageId, String appName, String channelName, long startTime) {
		this.messageId = messageId;
		this.appName = appName;
		this.channelName = channelName;
		this.startTime = startTime;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getAppName() {
		return appName;
	}

	public String getChannelName() {
		return channelName;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getTimeOut() {
		return timeOut;
	}

	/**
	 * No check here; Msg.setTimeOut rejects values that are not above zero before calling this.
	 */
	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}

	public String getLog_level() {
		return logLevel;
	}

	public void setLog_level(String log_level) {
		this.logLevel = log_level;
	}

}
