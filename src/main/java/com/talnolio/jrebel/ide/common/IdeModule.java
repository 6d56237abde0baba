package com.talnolio.jrebel.ide.common;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

/**
 * Defines non-platform methods for all all IDE modules
 *
 */
public abstract class IdeModule {

	/**
	 * These keys name values in the module's storage. Renaming one leaves values already saved
	 * under the old key unread.
	 */
	private static final String KEY_CACHED_REBEL_XML = "savedRebelXmlContent";
	private static final String KEY_CACHED_REBEL_XML_BUILD_TOOL = "savedRebelXmlBuildTool";
	private static final String KEY_REBEL_XML_GENERATION_TYPE = "rebelXmlGenerationType";
	private static final String KEY_EXTERNAL_GENERATION_NO_AUTOCONVERT = "rebelXmlExternalGenerationNoAutoconvert";

	public abstract IdeStorage storage();

	public abstract boolean isJRebelEnabled();

	/**
	 * @return true when the module (or a part of the custom subsystem) is envolved with remote JRebel commands in some way.
	 */
	public abstract boolean isRemoteServerSupportEnabled();

	/**
	 * Disables remote server support by clearing the module-specific remote server infomation (RAD: whole subsystem)
	 */
	public abstract void disableRemoteServerSupport();

	public abstract String getName();

	/**
	 * Returns a previously saved rebel.xml file content. Could be null.
	 */
	@Nullable
	public String getSavedRebelXmlContent() {
		return storage().getString(KEY_CACHED_REBEL_XML);
	}

	private void setSavedRebelXmlContent(@Nullable String rebelXml) {
		storage().setString(KEY_CACHED_REBEL_XML, rebelXml);
	}

	/**
	 * Content and build tool are cleared together, so a tool is never reported for content that is
	 * gone.
	 */
	public void clearSavedRebelXml() {
		setSavedRebelXmlContent(null);
		setSavedRebelXmlBuildTool(null);
	}

	public void setSavedRebelXml(@NotNull String rebelXml, @NotNull BuildTool buildTool) {
		setSavedRebelXmlContent(rebelXml);
		setSavedRebelXmlBuildTool(buildTool);
	}

	public boolean isIdeRebelXmlGenerationType() {
		String generation = storage().getString(KEY_REBEL_XML_GENERATION_TYPE);
		// Any value other than "external", including an unset (null) one, counts as IDE
		// generation. IDE is therefore the default.
		return !"external".equals(generation);
	}

	public void setRebelXmlGenerationType(boolean ide) {
		storage().setString(KEY_REBEL_XML_GENERATION_TYPE, ide ? "ide" : "external");
	}

	public void setExternalGenerationNoAutoconvert(boolean noAutoconvert){
		storage().setString(KEY_EXTERNAL_GENERATION_NO_AUTOCONVERT, String.valueOf(noAutoconvert));
	}

	public boolean isExternalGenerationNoAutoconvert() {
		// parseBoolean gives false for null or anything but "true" in any case, so an unset value
		// means false.
		return Boolean.parseBoolean(storage().getString(KEY_EXTERNAL_GENERATION_NO_AUTOCONVERT));
	}

	public @Nullable BuildTool getSavedRebelXmlBuildTool() {
		return BuildTool.find(storage().getString(KEY_CACHED_REBEL_XML_BUILD_TOOL));
	}

	private void setSavedRebelXmlBuildTool(@Nullable BuildTool buildTool) {
		// The tool is stored by name and read back through BuildTool.find, so the stored name must
		// stay findable. A null tool writes null.
		storage().setString(KEY_CACHED_REBEL_XML_BUILD_TOOL, buildTool == null ? null : buildTool.getName());
	}

}
