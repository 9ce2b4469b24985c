/*
 * Builds, once, a fixed list of eight ECG learning entries and searches them by text; each entry
 * pairs a drawable, a title string, a content string and a layout. getCatalog creates the list on
 * its first call through buildCatalog and returns the same instance afterwards. searchEntries
 * resolves each entry's strings through a Context and returns the matching positions in that list.
 */
package com.caltetro.knowladge;

import android.content.Context;

import com.caltetro.myheart.R;

import java.util.ArrayList;

public class KnowledgeCatalog {

    /**
     * Public and static, so outside code can read or replace the shared list; getCatalog only
     * builds a new one while this is null.
     */
    public static KnowledgeList catalog;

    public static KnowledgeList getCatalog(){
        if(catalog==null){
            catalog = buildCatalog();
        }
        return catalog;
    }

    /**
     * Returns indices, not entries. Matching uses String.contains, so it is case-sensitive, an
     * empty text matches all eight entries and returns 0 to 7, and a null text throws
     * NullPointerException on the first entry.
     */
    public static ArrayList<Integer> searchEntries(Context context,String text){
        ArrayList<Integer> condidates = new ArrayList<>();
        KnowledgeList cat = getCatalog();

        for(int i =0;i<cat.entries.size();i++){
            ECGKnowladgeEntry entry = cat.entries.get(i);
            // Strings are looked up through the given Context on every search, so matching follows
            // that context's current resources.
            String title = context.getString(entry.titleRes);
            String content = context.getString(entry.contentRes);
            if(title.contains(text)||content.contains(text)){
                condidates.add(i);
            }
        }

        return  condidates;
    }

    protected static KnowledgeList buildCatalog(){
        KnowledgeList list = new KnowledgeList();

        // The order of these adds fixes the indices that searchEntries returns: the ECG entry is 0
        // and the sinus stop entry is 7.
        list.entries.add(createEcgEntry());
        list.entries.add(createEcgScopeEntry());
        list.entries.add(createNormalHrEntry());
        list.entries.add(createAbnormalHrEntry());
        list.entries.add(createSinusHrAbnormalEntry());
        list.entries.add(createSinusFastEntry());
        list.entries.add(createSinusSlowEntry());
        list.entries.add(createSinusStopEntry());

        return list;
    }

    protected static ECGKnowladgeEntry createEcgEntry(){
        ECGKnowladgeEntry e = new ECGKnowladgeEntry();
        e.drawable = R.drawable.ecg_learn_1_ecg;
        e.titleRes = R.string.title_1_ecg;
        e.contentRes = R.string.content_1_ecg;
        e.layout = ECGKnowladgeEntry.LayoutType.IMAGE_LEFT_TEXT_RIGHT;
        return e;
    }

    protected static ECGKnowladgeEntry createEcgScopeEntry(){
        ECGKnowladgeEntry e = new ECGKnowladgeEntry();
        e.drawable = R.drawable.ecg_learn_2_ecg_scope;
        e.titleRes = R.string.title_2_ecg_scope;
        e.contentRes = R.string.content_2_ecg_scope;
        e.layout = ECGKnowladgeEntry.LayoutType.IMAGE_LEFT_TEXT_RIGHT;
        return e;
    }

    protected static ECGKnowladgeEntry createNormalHrEntry(){
        ECGKnowladgeEntry e = new ECGKnowladgeEntry();
        e.drawable = R.drawable.ecg_learn_3_normal_hr;
        e.titleRes = R.string.title_3_normal_hr;
        e.contentRes = R.string.content_3_normal_hr;
        e.layout =  ECGKnowladgeEntry.LayoutType.IMAGE_LEFT_TEXT_RIGHT;
        return e;
    }
    protected static ECGKnowladgeEntry createAbnormalHrEntry(){
        ECGKnowladgeEntry e = new ECGKnowladgeEntry();
        e.drawable = R.drawable.ecg_learn_4_abnormal_hr;
        e.titleRes = R.string.title_4_abnormal_hr;
        e.contentRes = R.string.content_4_abnormal_hr;
        // The first three entries use IMAGE_LEFT_TEXT_RIGHT; this one and the rest use
        // IMAGE_TOP_TEXT_BOTTOM.
        e.layout =  ECGKnowladgeEntry.LayoutType.IMAGE_TOP_TEXT_BOTTOM;
        return e;
    }
    protected static ECGKnowladgeEntry createSinusHrAbnormalEntry(){
        ECGKnowladgeEntry e = new ECGKnowladgeEntry();
        // No drawable is set here, so this entry keeps the default value of ECGKnowladgeEntry's
        // drawable field.
        e.titleRes = R.string.title_5_sinus_hr_abnormal;
        e.contentRes = R.string.content_5_sinus_hr_abnormal;
        e.layout =  ECGKnowladgeEntry.LayoutType.IMAGE_TOP_TEXT_BOTTOM;
        return e;
    }
    protected static ECGKnowladgeEntry createSinusFastEntry(){
        ECGKnowladgeEntry e = new ECGKnowladgeEntry();

        e.drawable = R.drawable.ecg_learn_6_sinus_hr_fast;
        e.titleRes = R.string.title_6_sinus_fast;
        e.contentRes = R.string.content_6_sinus_fast;
        e.layout =  ECGKnowladgeEntry.LayoutType.IMAGE_TOP_TEXT_BOTTOM;
        return e;
    }
    protected static ECGKnowladgeEntry createSinusSlowEntry(){
        ECGKnowladgeEntry e = new ECGKnowladgeEntry();

        e.drawable = R.drawable.ecg_learn_7_sinus_hr_slow;
        e.titleRes = R.string.title_7_sinus_slow;
        e.contentRes = R.string.content_7_sinus_slow;
        e.layout =  ECGKnowladgeEntry.LayoutType.IMAGE_TOP_TEXT_BOTTOM;
        return e;
    }
    protected static ECGKnowladgeEntry createSinusStopEntry(){
        ECGKnowladgeEntry e = new ECGKnowladgeEntry();


        e.drawable = R.drawable.ecg_learn_8_sinus_stop;
        e.titleRes = R.string.title_8_sinus_stop;
        e.contentRes = R.string.content_8_sinus_stop;
        e.layout =  ECGKnowladgeEntry.LayoutType.IMAGE_TOP_TEXT_BOTTOM;
        return e;
    }
}
