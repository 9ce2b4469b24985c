/*
 * Common base for web result types that can be parcelled and handled as XML entities.
 */
package com.caltetro.web.types;

import android.os.Parcelable;

import com.caltetro.xml.model.XmlEntity;

public abstract class AbsWebType implements Parcelable, XmlEntity {
}
