/*
 * Wraps platform menus and items in proxies of the support types. Each call unwraps proxied
 * arguments and runs the same-named platform method. It answers the proxy itself when the target
 * is returned, and wraps returned items except submenus.
 */
package android.support.v4.view;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Part of the stand-in for the old action-bar support library: presents the platform's own menus
 * and menu items as the support Menu and MenuItem, handing every call on to them.
 */
public final class MenuWrapper implements InvocationHandler {
	private final Object target;
	private final Class<?> platformType;

	private MenuWrapper(Object target, Class<?> platformType) {
		this.target = target;
		this.platformType = platformType;
	}

	public static Menu wrap(android.view.Menu menu) {
		if (menu == null || menu instanceof Menu) {
			return (Menu) menu;
		}
		return (Menu) Proxy.newProxyInstance(Menu.class.getClassLoader(), new Class<?>[] {Menu.class},
				new MenuWrapper(menu, android.view.Menu.class));
	}

	public static MenuItem wrap(android.view.MenuItem item) {
		if (item == null || item instanceof MenuItem) {
			return (MenuItem) item;
		}
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class},
				new MenuWrapper(item, android.view.MenuItem.class));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			if (method.getName().equals("equals")) {
				return proxy == args[0] || target.equals(unwrap(args[0]));
			}
			return method.invoke(target, args);
		}
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				args[i] = unwrap(args[i]);
			}
		}
		Object result;
		try {
			result = platformType.getMethod(method.getName(), method.getParameterTypes()).invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		if (result == target) {
			return proxy;
		}
		if (result instanceof android.view.MenuItem && !(result instanceof android.view.SubMenu)) {
			return wrap((android.view.MenuItem) result);
		}
		return result;
	}

	private static Object unwrap(Object o) {
		if (o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof MenuWrapper) {
			return ((MenuWrapper) Proxy.getInvocationHandler(o)).target;
		}
		return o;
	}
}
