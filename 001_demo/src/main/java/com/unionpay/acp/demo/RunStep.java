package com.unionpay.acp.demo;

import com.unionpay.acp.sdk.SDKConfig;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import javax.inject.Named;

import mirevel.engine.context.Etf;
import mirevel.engine.context.Msg;

/**
 * Runs one of getOrderInfo's @Named steps on the message in an XML file, as the engine does:
 * each parameter gets the value that its @Named name reads from the tree.
 */
public class RunStep {

	public static void main(String[] args) throws Exception {
		SDKConfig.getConfig().loadPropertiesFromSrc();
		Msg.BEGIN(UUID.randomUUID().toString(), "001_demo", "RunStep");
		Etf.push(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
		// getMethods lists only public methods, and invoke with a null target needs a static one.
		// The first match runs; with none, the exception below is thrown.
		for (Method method : getOrderInfo.class.getMethods()) {
			Named named = method.getAnnotation(Named.class);
			if (named != null && named.value().equals(args[0])) {
				Parameter[] parameters = method.getParameters();
				Object[] values = new Object[parameters.length];
				for (int i = 0; i < parameters.length; i++) {
					// Every parameter must carry @Named, or this throws a NullPointerException.
					values[i] = Etf.getChildValue(parameters[i].getAnnotation(Named.class).value());
				}
				// The result is cast to Integer, so a step must return int or Integer.
				Msg.setRetCod((Integer) method.invoke(null, values));
				System.out.println("RetCod=" + Msg.getRetCod());
				System.out.println(Etf.dumpETF());
				return;
			}
		}
		throw new IllegalArgumentException("没有找到步骤:" + args[0]);
	}
}
