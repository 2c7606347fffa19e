/*
 * Shared constants: preference names, server settings, and the intent extra keys used to pass a
 * product, mode, file paths and search text between activities.
 */
package com.exam.reader;

public interface Const {
	long SOFTWARE_TYPE = 2;

	String APP_NAME = "app.name";
	String APP_VERSION = "app.version";

	String PUBLIC_KEY = "123456";

	String SERVER_HOST = "app.reader.example";
	int SERVER_PORT = 8080;

	String CURRENT_PREFERENCES = "current_preferences";
	String LAST_CHECK_UPDATE_TIME = "last.check.update.time";
	String CURRENT_PRODUCT = "current.product";
	String NOT_FIRST = "not.first";

	/**
	 * These keys are written in startActivityForResult and read in getProductFromIntent, so both
	 * sides must use the same names.
	 */
	String PRODUCT_ID_KEY = "product.id";
	String PRODUCT_PID_KEY = "product.pid";
	String PRODUCT_NAME_KEY = "product.name";
	String PRODUCT_MARK_KEY = "product.mark";
	String PRODUCT_ICON_KEY = "product.icon";
	String PRODUCT_TIME_KEY = "product.time";
	String PRODUCT_INFO_KEY = "product.info";

	String FROM_MODE_KEY = "from.mode";
	
	/**
	 * Values under these two keys are absolute file paths.
	 */
	String FILE_SECTION_KEY = "file.section";
	String FILE_CHAPTER_KEY = "file.chapter";
	String SEARCH_TEXT_KEY = "search.text";
}
