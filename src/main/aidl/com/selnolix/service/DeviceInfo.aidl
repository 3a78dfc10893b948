package com.selnolix.service;

parcelable DeviceInfo;
