/*
 * Converts between a free-text record memo and MemoData, which holds positions in the localized
 * symptom and action name arrays plus a free note. parseMemo splits the memo into up to three
 * class sections, then maps each symptom and action item back to its array position. buildMemoText
 * goes the other way: it turns positions into names, wraps each non-empty part in its section
 * format and joins the parts with the new-line tag. The three name arrays are read from resources
 * on first use and then kept in static fields for later calls.
 */
package com.caltetro.data;

import android.content.Context;

import com.caltetro.strings.StringUtils;
import com.caltetro.myheart.R;

import java.util.ArrayList;

public class MemoCodec
{
	/**
	 * Decoded memo. Each index must be a valid position in its name array before text is built, or
	 * the array lookup throws.
	 */
	public static class MemoData
	{
		public ArrayList<Integer> symptomIndexes = new ArrayList<Integer>();
		public ArrayList<Integer> actionIndexes = new ArrayList<Integer>();
		/**
		 * Stays null until a memo with an other-memo section is parsed or clear() is called.
		 */
		public String otherMemo;
		
		public void clear()
		{
			symptomIndexes.clear();
			actionIndexes.clear();
			otherMemo = EMPTY;
		}
	}
	
	protected static String[] symptomNames;	//备注的症状描述项
	protected static String[] actionNames;	//备注的病人操作项
	protected static String[] classNames;	//备注的分类名称
	
	protected static String EMPTY = "";		//空字符串
	
	public static MemoData parseMemo(Context context, String memo)
	{
		MemoData data = new MemoData();
		
		// A null, empty or placeholder memo gives MemoData with empty lists and a null note.
		if(isEmptyMemo(context, memo))
		{
			return data;
		}
		
		// A slot is null when its section is absent, and each parse step below returns early on a
		// null slot.
		String[] classifies = splitClassifications(context, memo);
		
		parseSymptoms(context, classifies[0], data);
		
		parseActions(context, classifies[1], data);
		
		parseOtherMemo(context, classifies[2], data);
		
		return data;
	}
	
	protected static boolean isEmptyMemo(Context context, String memo)
	{
		// This is the same placeholder RecordFormatter.formatMemo shows for an empty memo, so a
		// displayed placeholder parses back as no memo.
		String emptyMemo = context.getString(R.string.scope_record_memo_empty);
		
		if(memo == null)
		{
			return true;
		}
		
		if(!StringUtils.isNotEmpty(memo) || memo.equals(emptyMemo))
		{
			return true;
		}
		
		return false;
	}
	
	public static String[] getSymptomNames(Context context)
	{
		// Loaded once; later calls get the cached array even if they pass another Context.
		if(symptomNames == null)
		{
			symptomNames = context.getResources().getStringArray(R.array.memo_symptom_array);
		}
		
		return symptomNames;
	}
	
	protected static int indexOfSymptom(Context context, String symptomName)
	{
		String[] names = getSymptomNames(context);
		
		// Linear exact-match search, so a name listed twice in the array resolves to its first
		// position.
		for(int i = 0; i < names.length; ++i)
		{
			if(symptomName.equals(names[i]))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	protected static void parseSymptoms(Context context, String symptomText, MemoData data)
	{
		if(data == null || symptomText == null)
			return;
		
		String itemTag = context.getString(R.string.memo_content_item_tag);
		
		// String.split treats the tag as a regular expression and drops trailing empty items.
		// Items matching no symptom name are skipped, and an item that appears twice adds its
		// index twice.
		String[] symptoms = symptomText.split(itemTag);
		
		for(int i = 0; i < symptoms.length; ++i)
		{
			int index = indexOfSymptom(context, symptoms[i]);
			if(index != -1)
			{
				data.symptomIndexes.add(index);
			}
		}
	}
	
	public static String[] getActionNames(Context context)
	{
		if(actionNames == null)
		{
			actionNames = context.getResources().getStringArray(R.array.memo_action_array);
		}
		
		return actionNames;
	}
	
	protected static int indexOfAction(Context context, String actionName)
	{
		String[] names = getActionNames(context);
		
		for(int i = 0; i < names.length; ++i)
		{
			if(actionName.equals(names[i]))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	protected static void parseActions(Context context, String actionText, MemoData data)
	{
		if(data == null || actionText == null)
			return;
		
		String itemTag = context.getString(R.string.memo_content_item_tag);
		
		// Split the same way as parseSymptoms; unknown action names are dropped.
		String[] actions = actionText.split(itemTag);
		
		for(int i = 0; i < actions.length; ++i)
		{
			int index = indexOfAction(context, actions[i]);
			if(index != -1)
			{
				data.actionIndexes.add(index);
			}
		}
	}
	
	public static String[] getClassNames(Context context)
	{
		if(classNames == null)
		{
			classNames = context.getResources().getStringArray(R.array.memo_class_name_array);
		}
		
		return classNames;
	}
	
	protected static int indexOfClassName(Context context, String className)
	{
		String[] names = getClassNames(context);
		
		for(int i = 0; i < names.length; ++i)
		{
			if(names[i].equals(className))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	protected static void parseOtherMemo(Context context, String otherMemo, MemoData data)
	{
		if(data == null || otherMemo == null)
			return;
		
		// The note is kept verbatim, including any split tags that splitClassifications rejoined
		// into it.
		data.otherMemo = otherMemo;
	}
	
	/**
	 * The position of a name in the class-name array picks the slot: 0 for symptoms, 1 for
	 * actions, 2 for the other memo. The array must therefore have at most three entries. Unknown
	 * names are ignored, and a repeated name keeps the last section. A part without the class tag,
	 * such as the second line of a note typed on two lines, continues the section before it.
	 */
	protected static String[] splitClassifications(Context context, String memo)
	{
		String splitTag = context.getResources().getString(R.string.memo_content_classify_split_tag);
		
		String classTag = context.getResources().getString(R.string.memo_class_name_tag);
		
		String[] memos = new String[3];
		
		// With split tag ';', class tag ':' and class names N0, N1, N2, the memo "N0:x;N1:y;z"
		// gives {"x", "y;z", null}, since "z" has no tag and joins the section before it.
		String[] splits = memo.split(splitTag);
		
		int lastIndex = -1;
		
		for(int i = 0; i < splits.length; ++i)
		{
			String s = splits[i];
			
			// Only the first class tag in a part counts, and any later ones stay inside the
			// content.
			int tagIndex = s.indexOf(classTag);
			
			if(tagIndex == -1)
			{
				if(lastIndex != -1)
					memos[lastIndex] += splitTag + s;
				continue;
			}
			
			String className = s.substring(0, tagIndex);
			
			String classContent = s.substring(tagIndex + classTag.length(), s.length());
			
			int classIndex = indexOfClassName(context, className);
			
			if(classIndex != -1)
				memos[classIndex] = classContent;
			
			// An unknown class name sets lastIndex to -1, so untagged parts after it are dropped
			// rather than joined to an earlier section.
			lastIndex = classIndex;
		}
		
		return memos;
	}
	
	protected static String buildSymptomSection(Context context, MemoData data)
	{
		String symptom = buildSymptomText(context, data);
		
		// Only non-empty text is wrapped, so an empty part yields EMPTY and buildMemoText leaves
		// it out.
		if(StringUtils.isNotEmpty(symptom))
		{
			return String.format(context.getString(R.string.memo_content_symptom), symptom);
		}
		
		return EMPTY;
	}
	
	protected static String buildActionSection(Context context, MemoData data)
	{
		String action = buildActionText(context, data);
		
		if(StringUtils.isNotEmpty(action))
		{
			return String.format(context.getString(R.string.memo_content_action), action);
		}
		
		return EMPTY;
	}
	
	protected static String buildOtherMemoSection(Context context, MemoData data)
	{
		String other = getOtherMemo(context, data);
		
		if(StringUtils.isNotEmpty(other))
		{
			return String.format(context.getString(R.string.memo_content_other_memo), other);
		}
		
		return EMPTY;
	}
	
	public static String getOtherMemo(Context context, MemoData data)
	{
		// Returns the note as stored, which may be null after parseMemo.
		return data.otherMemo;
	}
	
	public static String buildSymptomText(Context context, MemoData data)
	{
		String symptomText = EMPTY;
		
		String[] names = getSymptomNames(context);
		
		String itemTag = context.getString(R.string.memo_content_item_tag);
		
		// Example: indexes [2, 0] give names[2] + item tag + names[0]; the tag goes only between
		// items, never after the last.
		if(!data.symptomIndexes.isEmpty())
		{
			for(int i = 0; i < data.symptomIndexes.size(); ++i)
			{
				String name = names[data.symptomIndexes.get(i)];
				
				if(i != data.symptomIndexes.size() - 1)
				{
					name += itemTag;
				}
				
				symptomText += name;
			}
		}
		
		return symptomText;
	}
	
	public static String buildActionText(Context context, MemoData data)
	{
		String actionText = EMPTY;
		
		String[] names = getActionNames(context);
		
		String itemTag = context.getString(R.string.memo_content_item_tag);
		
		if(!data.actionIndexes.isEmpty())
		{
			for(int i = 0; i < data.actionIndexes.size(); ++i)
			{
				String name = names[data.actionIndexes.get(i)];
				
				if(i != data.actionIndexes.size() - 1)
				{
					name += itemTag;
				}
				
				actionText += name;
			}
		}
		
		return actionText;
	}
	
	public static String buildMemoText(Context context, MemoData data)
	{
		StringBuilder memoText = new StringBuilder();
		
		// Sections are joined with the new-line tag, while parseMemo splits on the classify split
		// tag and reads a class name before the class tag, so the section formats and these tags
		// must line up for built text to parse back.
		String lineTag = context.getString(R.string.memo_content_new_line_tag);
		
		ArrayList<String> memoes = new ArrayList<String>();
		
		String symptom = buildSymptomSection(context, data);
		
		if(StringUtils.isNotEmpty(symptom))
			memoes.add(symptom);
		
		String action = buildActionSection(context, data);
		
		if(StringUtils.isNotEmpty(action))
			memoes.add(action);
		
		String other = buildOtherMemoSection(context, data);
		
		if(StringUtils.isNotEmpty(other))
			memoes.add(other);
		
		// The order is symptoms, actions, other note, and empty sections were already skipped, so
		// no stray separators appear.
		for(int i = 0; i < memoes.size(); ++i)
		{
			memoText.append(memoes.get(i));
			
			if(i != memoes.size() - 1)
			{
				memoText.append(lineTag);
			}
		}
		
		return memoText.toString();
	}
}
