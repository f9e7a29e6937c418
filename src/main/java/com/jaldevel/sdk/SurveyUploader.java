package com.jaldevel.sdk;

/* Keeps each location's survey status */
public abstract class SurveyUploader {

    public abstract void updateSurveyStatus(String location, String status);
}
