// Stand-in for the IDE platform's localization marker annotations.
package com.intellij.openapi.util

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS, AnnotationTarget.ANNOTATION_CLASS, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE,
        AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER,
        AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.TYPE)
annotation class NlsSafe

@Retention(AnnotationRetention.SOURCE)
annotation class NlsActions {
  @Retention(AnnotationRetention.SOURCE) annotation class ActionText
}

class NlsContexts {
  @Retention(AnnotationRetention.SOURCE) annotation class DialogTitle
  @Retention(AnnotationRetention.SOURCE) annotation class DialogMessage
  @Retention(AnnotationRetention.SOURCE) annotation class Button
  @Retention(AnnotationRetention.SOURCE) annotation class Label
  @Retention(AnnotationRetention.SOURCE) annotation class Checkbox
  @Retention(AnnotationRetention.SOURCE) annotation class Tooltip
  @Retention(AnnotationRetention.SOURCE) @Target(AnnotationTarget.TYPE, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE) annotation class ConfigurableName
  @Retention(AnnotationRetention.SOURCE) annotation class NotificationTitle
  @Retention(AnnotationRetention.SOURCE) annotation class NotificationContent
  @Retention(AnnotationRetention.SOURCE) annotation class ProgressTitle
  @Retention(AnnotationRetention.SOURCE) annotation class ProgressText
  @Retention(AnnotationRetention.SOURCE) annotation class ProgressDetails
  @Retention(AnnotationRetention.SOURCE) annotation class StatusText
  @Retention(AnnotationRetention.SOURCE) annotation class TabTitle
  @Retention(AnnotationRetention.SOURCE) annotation class ColumnName
  @Retention(AnnotationRetention.SOURCE) annotation class ListItem
  @Retention(AnnotationRetention.SOURCE) annotation class DetailedDescription
  @Retention(AnnotationRetention.SOURCE) annotation class LinkLabel
  @Retention(AnnotationRetention.SOURCE) annotation class PopupTitle
  @Retention(AnnotationRetention.SOURCE) annotation class PopupContent
  @Retention(AnnotationRetention.SOURCE) annotation class HintText
  @Retention(AnnotationRetention.SOURCE) annotation class BorderTitle
  @Retention(AnnotationRetention.SOURCE) annotation class RadioButton
  @Retention(AnnotationRetention.SOURCE) annotation class Command
  @Retention(AnnotationRetention.SOURCE) annotation class TabTitleWithMnemonic
}
