/*
 * Stand-in for the host biometric SDK that loads this plug-in (not part of this project): only the
 * members that the plug-in and the example call.
 */
package com.pelnenor.lang;

/**
 * What a module says of itself, and the interface through which the host reaches it.
 */
public final class NModule extends NObject {
	private final String name;
	private final String pluginName;
	private final String componentCategory;
	private final String copyrightYears;
	private final int versionMajor;
	private final int versionMinor;
	private final int versionBuild;
	private final int versionRevision;
	private final Object moduleInterface;

	public NModule(String name, String pluginName, String componentCategory, String copyrightYears,
			int versionMajor, int versionMinor, int versionBuild, int versionRevision, Object moduleInterface) {
		this.name = name;
		this.pluginName = pluginName;
		this.componentCategory = componentCategory;
		this.copyrightYears = copyrightYears;
		this.versionMajor = versionMajor;
		this.versionMinor = versionMinor;
		this.versionBuild = versionBuild;
		this.versionRevision = versionRevision;
		this.moduleInterface = moduleInterface;
	}

	public String getName() { return name; }

	public String getPluginName() { return pluginName; }

	public String getComponentCategory() { return componentCategory; }

	public String getCopyrightYears() { return copyrightYears; }

	public String getVersion() {
		return versionMajor + "." + versionMinor + "." + versionBuild + "." + versionRevision;
	}

	public <T> T getInterface(Class<T> type) {
		return type.cast(moduleInterface);
	}
}
