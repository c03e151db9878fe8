package cloud.ralsavia.android
