package com.garrotor.advert.internal;
