/*
 * Keeps each local user as its own XML file through the LocalDataFileManager base class. The
 * nested parser builds a LocalUserInfoType from a file, and the nested writer serializes one into
 * a single user element with the same child names. The createReader, createWriter, createAffix and
 * getKey overrides hand these pieces and the user id key to the base class. createAffix supplies
 * the USER_FILE directory as prefix and its suffix. deleteFile rebuilds a user's file name from
 * the id with decorateName and removes that file. update is overridden to only delete.
 */
package com.caltetro.data.local_user.storage;

import com.caltetro.strings.StringUtils;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.filemanager.base.FileNameAffix;
import com.caltetro.filemanager.base.LocalDataFileManager;
import com.caltetro.filemanager.util.FileLocation;
import com.caltetro.localdata.type.AbstructLocalDataType;
import com.caltetro.xml.model.XmlEntity;
import com.caltetro.xml.parse.StreamParser;
import com.caltetro.xml.parse.XmlParser;
import com.caltetro.xml.write.StreamWriter;
import com.caltetro.xml.write.XmlWriter;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class LocalUserFileStore extends LocalDataFileManager{

    protected static class LocalUserXmlParser extends XmlParser{

		/**
		 * Reads events from the parser's current position until END_DOCUMENT and dispatches on the
		 * current element name. Elements absent from the file leave the field at
		 * LocalUserInfoType's initial value. The numeric parses throw an uncaught
		 * NumberFormatException on malformed text. For example, a gender element holding "x"
		 * aborts the whole read.
		 */
		protected LocalUserInfoType parseUser(XmlPullParser xmlPullParser) throws IOException,
				XmlPullParserException{
			LocalUserInfoType result = new LocalUserInfoType();
			while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT){
				String name = xmlPullParser.getName();
				if ("user".equals(name)){
					// Of the user element's attributes only id is copied; every other attribute is
					// ignored.
					int count = xmlPullParser.getAttributeCount();
					for (int k = 0; k < count; k++){
						String attributeName = xmlPullParser.getAttributeName(k);
						String attributeValue = xmlPullParser.getAttributeValue(k);
						if ("id".equals(attributeName)){
							result.id = attributeValue;
							continue;
						}
					}
				} else if ("name".equals(name)){
					// nextText consumes the element's text and leaves the parser on its end tag,
					// so the single next() at the bottom of the loop moves past it.
					result.name = xmlPullParser.nextText();
				} else if ("gender".equals(name)){
					result.gender = Integer.parseInt(xmlPullParser.nextText());
				}else if("birthday".equals(name)){
					result.birthday = Long.parseLong(xmlPullParser.nextText()) ;
				}else if("create_time".equals(name)){
					result.createTime = Long.parseLong(xmlPullParser.nextText());
				}else if("race".equals(name)){
					result.race = xmlPullParser.nextText();
				}else if("age".equals(name)){
					result.age =  Integer.parseInt(xmlPullParser.nextText());
				}else if("height".equals(name)){
					result.height = Integer.parseInt(xmlPullParser.nextText());
				}else if("weight".equals(name)){
					result.weight =  Float.parseFloat(xmlPullParser.nextText());
				}else if("comment".equals(name)){
					result.comment = xmlPullParser.nextText();
				}else if("email".equals(name)){
					result.email = xmlPullParser.nextText();
				}else if("fixed_tel".equals(name)){
					result.fixedTel = xmlPullParser.nextText();
				}else if("cell_tel".equals(name)){
					result.cellTel = xmlPullParser.nextText();
				}else if("idntf_card".equals(name)){
					result.idCard= xmlPullParser.nextText();
				}else if("parent_id".equals(name)){
					result.parentId= xmlPullParser.nextText();
				}else if("source".equals(name)){
					result.source =  Integer.parseInt(xmlPullParser.nextText());
				}else if("product_code".equals(name)){
					result.productCode = xmlPullParser.nextText();
				}else{
					// Any name not matched above, including unknown child elements, is handed to
					// skipElement.
					skipElement(xmlPullParser);
				}
				// Advances exactly one event per pass, so the loop ends only when END_DOCUMENT is
				// reached.
				xmlPullParser.next();
			}
			return result;
		}

		@Override
		protected XmlEntity readElement(XmlPullParser xmlPullParser)
				throws XmlPullParserException, IOException{
			return parseUser(xmlPullParser);
		}
	}
	
	protected static class LocalUserXmlWriter extends XmlWriter{
		/**
		 * Set once by the constructor; writeBody reads every field of it.
		 */
		LocalUserInfoType user;

		public LocalUserXmlWriter(LocalUserInfoType user){
			this.user = user;
		}


		@Override
		protected void writeBody(XmlSerializer xmlSerializer) throws IOException{
			
			// Text fields are written only when StringUtils.isNotEmpty holds, while numeric fields
			// are always written. An empty email therefore produces no email element and reads
			// back at the type's initial value.
			xmlSerializer.startTag("", "user");
			// The id goes into an attribute, matching where parseUser looks for it.
			xmlSerializer.attribute("", "id", user.id);
			if(StringUtils.isNotEmpty(user.name)){
				xmlSerializer.startTag("", "name");
				xmlSerializer.text(user.name);
				xmlSerializer.endTag("", "name");
			}
			
			xmlSerializer.startTag("", "gender");
			// Numbers are written with String.valueOf so the parser's matching parse methods read
			// them back. For example, a weight of 65.5f becomes "65.5" and Float.parseFloat
			// restores 65.5.
			xmlSerializer.text(String.valueOf(user.gender));
			xmlSerializer.endTag("", "gender");
			
			xmlSerializer.startTag("", "birthday");
			// birthday and create_time are longs and are read back with Long.parseLong.
			xmlSerializer.text(String.valueOf(user.birthday));
			xmlSerializer.endTag("", "birthday");
			
			xmlSerializer.startTag("", "create_time");
			xmlSerializer.text(String.valueOf(user.createTime));
			xmlSerializer.endTag("", "create_time");
			
			if(StringUtils.isNotEmpty(user.race)){
				xmlSerializer.startTag("", "race");
				xmlSerializer.text(user.race);
				xmlSerializer.endTag("", "race");
			}
			
			xmlSerializer.startTag("", "age");
			xmlSerializer.text(String.valueOf(user.age));
			xmlSerializer.endTag("", "age");
			
			xmlSerializer.startTag("", "height");
			xmlSerializer.text(String.valueOf(user.height));
			xmlSerializer.endTag("", "height");
			
			xmlSerializer.startTag("", "weight");
			xmlSerializer.text(String.valueOf(user.weight));
			xmlSerializer.endTag("", "weight");
			
			if(StringUtils.isNotEmpty(user.comment)){
				xmlSerializer.startTag("", "comment");
				xmlSerializer.text(user.comment);
				xmlSerializer.endTag("", "comment");
			}
			
			if(StringUtils.isNotEmpty(user.email)){
				xmlSerializer.startTag("", "email");
				xmlSerializer.text(user.email);
				xmlSerializer.endTag("", "email");
			}
			
			if(StringUtils.isNotEmpty(user.fixedTel)){
				xmlSerializer.startTag("", "fixed_tel");
				xmlSerializer.text(user.fixedTel);
				xmlSerializer.endTag("", "fixed_tel");
			}
			
			if(StringUtils.isNotEmpty(user.cellTel)){
				xmlSerializer.startTag("", "cell_tel");
				xmlSerializer.text(user.cellTel);
				xmlSerializer.endTag("", "cell_tel");
			}
			
			if(StringUtils.isNotEmpty(user.idCard)){
				xmlSerializer.startTag("", "idntf_card");
				xmlSerializer.text(user.idCard);
				xmlSerializer.endTag("", "idntf_card");
			}
			
			if(StringUtils.isNotEmpty(user.parentId)){
				xmlSerializer.startTag("", "parent_id");
				xmlSerializer.text(user.parentId);
				xmlSerializer.endTag("", "parent_id");
			}
			
			xmlSerializer.startTag("", "source");
			xmlSerializer.text(String.valueOf(user.source));
			xmlSerializer.endTag("", "source");
			
			
			if(StringUtils.isNotEmpty(user.productCode)){
				xmlSerializer.startTag("", "product_code");
				xmlSerializer.text(user.productCode);
				xmlSerializer.endTag("", "product_code");
			}
			
			xmlSerializer.endTag("", "user");
		}
	}

	@Override
	protected StreamParser<LocalUserInfoType> createReader(){
		return new LocalUserXmlParser();
	}

	/**
	 * Typed overload used by the untyped override below once the entity has been cast.
	 */
	protected StreamWriter createWriter(LocalUserInfoType entity){
		return new LocalUserXmlWriter(entity);
	}
	
	@Override
	protected StreamWriter createWriter(AbstructLocalDataType entity){
		// Throws ClassCastException for an entity that is not a LocalUserInfoType.
		return createWriter((LocalUserInfoType)entity);
	}

	@Override
	protected FileNameAffix createAffix(){
		// A new affix is built on each call from the USER_FILE directory and suffix.
		FileNameAffix affix = new FileNameAffix();
		affix.prefix = FileLocation.getDirectory(FileLocation.FileType.USER_FILE);
		affix.suffix = FileLocation.getSuffix(FileLocation.FileType.USER_FILE);
		return affix;
	}

	@Override
	protected String getKey(AbstructLocalDataType userInfo){
		// The user id is the file key; two users with the same id share one file.
		return userIdOf((LocalUserInfoType)userInfo);
	}
	
	protected String userIdOf(LocalUserInfoType localUser){
		return localUser.id;
	}

	public void deleteFile(LocalUserInfoType localUser){
		// The result of delete is ignored, so a missing file or a failed removal passes silently.
		String path =decorateName(userIdOf(localUser));
		File f = new File(path);
		f.delete();
	}

	@Override
	public void update(AbstructLocalDataType userInfo){
		// Updating only removes the user's existing file; nothing is rewritten here.
		deleteFile((LocalUserInfoType)userInfo);
	}
}
