package com.google.firebase.icing;

public final class R {
   private R() {}

   public static final class attr {
      public static final int allowShortcuts = 2130903079;
      public static final int contentProviderUri = 2130903235;
      public static final int corpusId = 2130903250;
      public static final int corpusVersion = 2130903251;
      public static final int defaultIntentAction = 2130903263;
      public static final int defaultIntentActivity = 2130903264;
      public static final int defaultIntentData = 2130903265;
      public static final int documentMaxAgeSecs = 2130903275;
      public static final int featureType = 2130903333;
      public static final int indexPrefixes = 2130903383;
      public static final int inputEnabled = 2130903385;
      public static final int noIndex = 2130903484;
      public static final int paramName = 2130903498;
      public static final int paramValue = 2130903499;
      public static final int perAccountTemplate = 2130903505;
      public static final int schemaOrgProperty = 2130903530;
      public static final int schemaOrgType = 2130903531;
      public static final int searchEnabled = 2130903536;
      public static final int searchLabel = 2130903539;
      public static final int sectionContent = 2130903541;
      public static final int sectionFormat = 2130903542;
      public static final int sectionId = 2130903543;
      public static final int sectionType = 2130903544;
      public static final int sectionWeight = 2130903545;
      public static final int semanticallySearchable = 2130903550;
      public static final int settingsDescription = 2130903551;
      public static final int sourceClass = 2130903570;
      public static final int subsectionSeparator = 2130903596;
      public static final int toAddressesSection = 2130903693;
      public static final int trimmable = 2130903709;
      public static final int userInputSection = 2130903713;
      public static final int userInputTag = 2130903714;
      public static final int userInputValue = 2130903715;

      private attr() {}
   }

   public static final class id {
      public static final int contact = 2131230865;
      public static final int date = 2131230879;
      public static final int demote_common_words = 2131230892;
      public static final int demote_rfc822_hostnames = 2131230893;
      public static final int email = 2131230915;
      public static final int html = 2131230970;
      public static final int icon_uri = 2131230974;
      public static final int index_entity_types = 2131230995;
      public static final int instant_message = 2131231000;
      public static final int intent_action = 2131231001;
      public static final int intent_activity = 2131231002;
      public static final int intent_data = 2131231003;
      public static final int intent_data_id = 2131231004;
      public static final int intent_extra_data = 2131231005;
      public static final int large_icon_uri = 2131231017;
      public static final int match_global_nicknames = 2131231100;
      public static final int omnibox_title_section = 2131231158;
      public static final int omnibox_url_section = 2131231159;
      public static final int plain = 2131231185;
      public static final int rfc822 = 2131231228;
      public static final int text1 = 2131231396;
      public static final int text2 = 2131231397;
      public static final int thing_proto = 2131231410;
      public static final int url = 2131231507;

      private id() {}
   }

   public static final class styleable {
      public static final int Corpus_contentProviderUri = 0;
      public static final int Corpus_corpusId = 1;
      public static final int Corpus_corpusVersion = 2;
      public static final int Corpus_documentMaxAgeSecs = 3;
      public static final int Corpus_perAccountTemplate = 4;
      public static final int Corpus_schemaOrgType = 5;
      public static final int Corpus_semanticallySearchable = 6;
      public static final int Corpus_trimmable = 7;
      public static final int FeatureParam_paramName = 0;
      public static final int FeatureParam_paramValue = 1;
      public static final int GlobalSearchCorpus_allowShortcuts = 0;
      public static final int GlobalSearchSection_sectionContent = 0;
      public static final int GlobalSearchSection_sectionType = 1;
      public static final int GlobalSearch_defaultIntentAction = 0;
      public static final int GlobalSearch_defaultIntentActivity = 1;
      public static final int GlobalSearch_defaultIntentData = 2;
      public static final int GlobalSearch_searchEnabled = 3;
      public static final int GlobalSearch_searchLabel = 4;
      public static final int GlobalSearch_settingsDescription = 5;
      public static final int IMECorpus_inputEnabled = 0;
      public static final int IMECorpus_sourceClass = 1;
      public static final int IMECorpus_toAddressesSection = 2;
      public static final int IMECorpus_userInputSection = 3;
      public static final int IMECorpus_userInputTag = 4;
      public static final int IMECorpus_userInputValue = 5;
      public static final int[] AppDataSearch = new int[0];
      public static final int[] Corpus = new int[]{2130903235, 2130903250, 2130903251, 2130903275, 2130903505, 2130903531, 2130903550, 2130903709};
      public static final int[] FeatureParam = new int[]{2130903498, 2130903499};
      public static final int[] GlobalSearch = new int[]{2130903263, 2130903264, 2130903265, 2130903536, 2130903539, 2130903551};
      public static final int[] GlobalSearchCorpus = new int[]{2130903079};
      public static final int[] GlobalSearchSection = new int[]{2130903541, 2130903544};
      public static final int[] IMECorpus = new int[]{2130903385, 2130903570, 2130903693, 2130903713, 2130903714, 2130903715};
      public static final int Section_indexPrefixes = 0;
      public static final int Section_noIndex = 1;
      public static final int Section_schemaOrgProperty = 2;
      public static final int Section_sectionFormat = 3;
      public static final int Section_sectionId = 4;
      public static final int Section_sectionWeight = 5;
      public static final int Section_subsectionSeparator = 6;
      public static final int[] Section = new int[]{2130903383, 2130903484, 2130903530, 2130903542, 2130903543, 2130903545, 2130903596};
      public static final int SectionFeature_featureType = 0;
      public static final int[] SectionFeature = new int[]{2130903333};

      private styleable() {}
   }
}
