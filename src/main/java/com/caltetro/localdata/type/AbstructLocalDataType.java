/*
 * Common base type for local data objects that are both Parcelable and XmlEntity.
 */
package com.caltetro.localdata.type;

import android.os.Parcelable;

import com.caltetro.xml.model.XmlEntity;

public abstract class AbstructLocalDataType implements Parcelable, XmlEntity {}
