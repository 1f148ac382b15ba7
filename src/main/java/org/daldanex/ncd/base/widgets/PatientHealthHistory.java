/*
 * Custom ConstraintLayout that, once inflated from XML, attaches the patient_health_history layout
 * as its own children and keeps the health_tab_container view found inside it. setSelectedCareArea
 * then swaps that container's content. It clears the container, builds one of six section objects
 * with this view's context, and adds the view that section returns. It also sets CareAreaLayout's
 * care area to 1 for index 3 and to 0 for the other handled indexes. Selecting a tab needs
 * onFinishInflate to have run first, because findTabContainer assigns the container there.
 */
package org.daldanex.ncd.base.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.care.CareAreaLayout;
import app.care.FamilyInfoSection;
import app.care.IdTypeForm;

import app.alvarex.GeneralDiseaseFragment;
import app.alvarex.ScreeningFragment;
import app.alvarex.SummaryFragment;

import treatment.AddTreatmentFragment;

public class PatientHealthHistory extends ConstraintLayout {
    public View inflatedView = null;
    /**
     * Null until findTabContainer runs; setSelectedCareArea dereferences it in every case.
     */
    public ConstraintLayout healthTabContainer;
    int selectedCareArea;


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The cast requires an Activity context; inflating this view with any other Context throws
        // ClassCastException here.
        Activity activity= (Activity) getContext();
        // Passing this as root attaches the layout's views as children of this view and makes
        // inflate return this view itself.
        inflatedView = activity.getLayoutInflater().inflate(org.daldanex.ncd.anm.R.layout.patient_health_history, this);
        findTabContainer();
    }



    public PatientHealthHistory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        Intent startA = null;

        if(keyCode == KeyEvent.KEYCODE_BACK){
            startA =  new Intent();
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     This method is to set the selected care area
     */
    public void setSelectedCareArea(int selectedCareArea) {
        // Stored before the switch, so getSelectedCardArea returns the index even when it falls
        // outside 0 to 5 and matches no case, which leaves the container and care area untouched.
        this.selectedCareArea=selectedCareArea;
        switch (selectedCareArea){
            case 0:
            {
                CareAreaLayout.setCareArea(0);
                // Clearing first keeps one section in the container; without it each selection
                // would add another view over the old ones.
                healthTabContainer.removeAllViews();
                FamilyInfoSection familyInfo=new FamilyInfoSection(getContext());
                View view=familyInfo.createView();
                healthTabContainer.addView(view);
                break;
            }
            case 1:
            {
                CareAreaLayout.setCareArea(0);
                healthTabContainer.removeAllViews();
                IdTypeForm quickEnrolmentFragment=new IdTypeForm(getContext());
                healthTabContainer.addView(quickEnrolmentFragment.createView());
                break;
            }
            case 2:
            {
                CareAreaLayout.setCareArea(0);
                healthTabContainer.removeAllViews();
                GeneralDiseaseFragment generalDiseaseFragment =new GeneralDiseaseFragment(getContext());
                healthTabContainer.addView(generalDiseaseFragment.getView());
                break;
            }
            case 3:
            {
                CareAreaLayout.setCareArea(1);
                healthTabContainer.removeAllViews();
                ScreeningFragment screeningFragment=new ScreeningFragment(getContext(),false);
                healthTabContainer.addView(screeningFragment.getView());
                break;
            }
            case 4:
            {
                CareAreaLayout.setCareArea(0);
                healthTabContainer.removeAllViews();
                SummaryFragment summaryFragment=new SummaryFragment(getContext());
                healthTabContainer.addView(summaryFragment.getView());
                break;
            }
            case 5:
            {
                CareAreaLayout.setCareArea(0);
                healthTabContainer.removeAllViews();
                AddTreatmentFragment addTreatmentFragment=new AddTreatmentFragment(getContext());
                healthTabContainer.addView(addTreatmentFragment.createView());
                break;
            }
        }
    }

    /*
      This method is to return the selected care area
     */
    public int getSelectedCardArea(){
        return  selectedCareArea;
    }

    public void findTabContainer(){
        healthTabContainer = findViewById(org.daldanex.ncd.anm.R.id.health_tab_container);

    }
}
