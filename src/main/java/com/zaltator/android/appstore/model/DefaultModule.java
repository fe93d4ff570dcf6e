/*
 * ContentModule subtype that adds nothing except a fixed serialVersionUID for its serialized form.
 */
package com.zaltator.android.appstore.model;

public class DefaultModule extends ContentModule {
	private static final long serialVersionUID = -4370417681723995413L;
}
