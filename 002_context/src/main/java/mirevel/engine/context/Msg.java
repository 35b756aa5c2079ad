/*
 * Facade over the current message. Keys starting with # go to Var variables with the # stripped,
 * and other keys go to children of the current Etf element. It extends Etf and adds expression
 * parsing and evaluation against the current element, a return code kept as the variable RetCod,
 * and timing read from the MsgContext that BEGIN seeds into Context.
 */
package mirevel.engine.context;

import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;

import mirevel.context.Context;
import mirevel.expr.Exp;
import mirevel.expr.TdExpr;

public class Msg extends Etf {

	private static MsgContext getMsgContext() {
		return (MsgContext) Context.getInstance(MsgContext.class);
	}

	public static void set(String key, Object value) {
		Preconditions.checkNotNull(key);
		if (key.startsWith("#")) {
			Var.setVariable(key.substring(1), value);
		} else {
			// Non-# values must be Strings; anything else fails this cast with ClassCastException.
			setChildValue(key, (String) value);
		}
	}

	public static Object get(String key) {
		Preconditions.checkNotNull(key);
		if (key.startsWith("#")) {
			return Var.getVariable(key.substring(1));
		}
		return getChildValue(key);
	}

	public static Object delete(String key) {
		Preconditions.checkNotNull(key);
		if (key.startsWith("#")) {
			return Var.removeVariable(key.substring(1));
		}
		// Element deletes return null; only the # branch passes back what Var.removeVariable
		// returns.
		deleteChild(key);
		return null;
	}

	public static void setTmp(String key, Object value) {
		Var.setVariable(key, value);
	}

	public static Object getTmp(String key) {
		return Var.getVariable(key);
	}

	public static void setVariable(String key, Object value) {
		Var.setVariable(key, value);
	}

	public static Object getVariable(String key) {
		return Var.getVariable(key);
	}

	public static Object removeTmp(String key) {
		return Var.removeVariable(key);
	}

	public static int expInt(String key) {
		// A literal number wins first, e.g. "12" gives 12 with no lookup; otherwise the key goes
		// through get, so "#n" reads variable n.
		try {
			return Integer.parseInt(key);
		} catch (NumberFormatException e) {
		}
		Object obj = get(key);
		if (obj instanceof byte[]) {
			// byte[] values are decoded with the platform default charset before parsing.
			return Integer.parseInt(new String((byte[]) obj));
		} else if (obj instanceof String) {
			return Integer.parseInt((String) obj);
		}
		// Any other type throws IllegalStateException here, so the return below is not reached.
		Preconditions.checkState(false, "类型%s不能转换为int", obj.getClass());
		return 0;
	}

	// 空实现
	public static void createAndPushChild(String xpath) {
	}

	public static Object parseExp(String exp) {
		try {
			return TdExpr.parseExp(exp);
		} catch (Exception e) {
			// Failures are recorded through Err.addError instead of thrown, and the caller gets
			// null.
			if (StringUtils.isBlank(exp)) {
				Err.addError("表达式[%s]解析失败,表达式配置时,不允许出现空白表达式!", exp);
			} else {
				Err.addError("表达式[%s]解析失败:%s", exp, e.getMessage());
			}
		}
		return null;
	}

	public static Object getExpValue(Object exp) {
		return Exp.getExpValue(exp, peek());
	}

	public static <T> T getExpValue(Object exp, Class<T> cl) {
		return (T) Exp.getExpValue(exp, peek(), cl);
	}

	public static void setExpValue(Object exp, Object value) {
		Exp.setExpValue(exp, peek(), value);
	}

	public static void setRetCod(Integer retCod) {
		setTmp("RetCod", retCod);
	}

	public static int getRetCod() {
		Object obj = getTmp("RetCod");
		if (obj == null) {
			// A missing code is stored as 0, so later reads, including get("#RetCod"), see it too.
			setTmp("RetCod", 0);
			return 0;
		} else {
			return (Integer) obj;
		}
	}

	public static void dump() {
		if (Log.isInfoEnabled()) {
			Log.info(dumpETF());
		}
	}

	public static String getAppName() {
		return getMsgContext().getAppName();
	}

	/**
	 * 实例
	 * 
	 * @param cla
	 * @return
	 */
	public static <T> T getInstance(Class<T> cla) {
		return (T) Context.getInstance(cla);
	}

	/**
	 * 剩余时间
	 * 
	 * @return
	 */
	public static long leftTime() {
		MsgContext msgContext = getMsgContext();
		// Goes negative once the deadline passes; e.g. start 1000, timeout 120000, now 50000
		// leaves 71000 ms.
		return msgContext.getStartTime() + msgContext.getTimeOut() - System.currentTimeMillis();
	}

	/**
	 * 设置超时
	 * 
	 * @param timeOut
	 */
	public static void setTimeOut(long timeOut) {
		// Zero is rejected as well as negative values.
		Preconditions.checkArgument(timeOut > 0, "超时时间不能为负数%d", timeOut);
		getMsgContext().setTimeOut(timeOut);
	}

	public static String getMessageId() {
		return getMsgContext().getMessageId();
	}

	public static long getStartTime() {
		return getMsgContext().getStartTime();
	}

	/**
	 * 标识交易的开始。必须在最开始处调用
	 */
	public static void BEGIN(String messageId, String appName, String channelName) {
		// Start time is taken at this call, so leftTime counts from here.
		MsgContext msgContext = new MsgContext(messageId, appName, channelName, System.currentTimeMillis());
		Context.seed(MsgContext.class, msgContext);
	}

    public static String getProcessId() {
        return (String) Msg.getTmp("sys.code");
    }

    public static void setProcessId(String processId) {
        Msg.setTmp("sys.code", processId);
    }
}
