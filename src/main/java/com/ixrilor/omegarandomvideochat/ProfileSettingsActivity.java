package com.ixrilor.omegarandomvideochat;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Sound option for messages and alerts, read from and returned under "settingsValue": 0 is sound
 * enabled, 1 is sound disabled. The close icon finishes without setResult, so the caller gets
 * RESULT_CANCELED and no data.
 */
public class ProfileSettingsActivity extends AppCompatActivity {


    private Context context;
    private AppCompatActivity activity;

    //Indica si la animación de entrada está pendiente
    private Boolean animationPending = true;

    //Parámetro recibido (0 = sonido activado, 1 = sonido desactivado)
    private int selectedOption = 0;

    //Controles de la vista
    private ImageView backgroundView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView closeIcon;

    private TextView enabledLabel;
    private TextView enabledValue;
    private ImageView enabledIcon;
    private ImageView enabledCheck;

    private TextView disabledLabel;
    private TextView disabledValue;
    private ImageView disabledIcon;
    private ImageView disabledCheck;

    private Button saveButton;

    private LinearLayout enabledContainer;
    private LinearLayout disabledContainer;


    /*
        Vincula los controles definidos en la vista con las variables definidas
     */
    private void bindViews(){
        backgroundView = findViewById(R.id.profilesettings_background);
        titleView = findViewById(R.id.profilesettings_title);
        subtitleView = findViewById(R.id.profilesettings_subtitle);
        closeIcon = findViewById(R.id.profilesettings_close_icon);
        enabledLabel = findViewById(R.id.profilesettings_field_enabled_label);
        enabledValue = findViewById(R.id.profilesettings_field_enabled_value);
        enabledIcon = findViewById(R.id.profilesettings_field_enabled_icon);
        enabledCheck = findViewById(R.id.profilesettings_field_enabled_check);
        disabledLabel = findViewById(R.id.profilesettings_field_disabled_label);
        disabledValue = findViewById(R.id.profilesettings_field_disabled_value);
        disabledIcon = findViewById(R.id.profilesettings_field_disabled_icon);
        disabledCheck = findViewById(R.id.profilesettings_field_disabled_check);
        saveButton = findViewById(R.id.profilesettings_save_button);
        enabledContainer = findViewById(R.id.profilesettings_field_enabled_container);
        disabledContainer = findViewById(R.id.profilesettings_field_disabled_container);
    }


    /*
        Define el texto localizado de los controles que se usarán en la vista
     */
    private void setLabels(){
        titleView.setText(AppController.localize("Settings"));
        subtitleView.setText(AppController.localize("Customize your options"));
        enabledLabel.setText(AppController.localize("Messages and alerts"));
        enabledValue.setText(AppController.localize("Sound enabled"));
        disabledLabel.setText(AppController.localize("Messages and alerts"));
        disabledValue.setText(AppController.localize("Sound disabled"));
        saveButton.setText(AppController.localize("SELECT"));
    }


    /*
        Muestra u oculta las palomitas de acuerdo a la opción seleccionada
     */
    private void updateCheckmarks(){
        // Only 1 shows the disabled check. 0 and any other value show the enabled check.
        if (selectedOption == 1) {
            enabledCheck.setVisibility(View.INVISIBLE);
            disabledCheck.setVisibility(View.VISIBLE);
        } else {
            enabledCheck.setVisibility(View.VISIBLE);
            disabledCheck.setVisibility(View.INVISIBLE);
        }
    }


    /*
        Define los onclick listeners para los controles en la vista
     */
    private void setListeners(){

        //Cerrar la interfaz sin regresar opción
        closeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        //Enviar el valor de la opción seleccionada para la configuración y regresar con resultCode OK
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // Returns the current value under the same key the screen reads on start, so the
                // caller can pass it straight back in.
                intent.putExtra("settingsValue", selectedOption);
                setResult(RESULT_OK, intent);
                finish();
            }
        });



        //Si se toca la opción activado, mover la marca a activado
        enabledContainer.setOnClickListener(new View.OnClickListener() {
            // Both fades run only when the previous value was exactly 1. From 0 or any other value
            // nothing animates, and updateCheckmarks already shows the enabled check for those
            // values.
            public void onClick(View v) {

                //Las animaciones solo se aplican si estaba seleccionada la opción desactivado
                if (selectedOption == 1) {
                    //Animar la palomita de la opción seleccionada de 0 a 100 y dejarla en Visible a lo largo de 100ms, usando un acelerado por AccelerateInterpolator
                    enabledCheck.setAlpha(0f);
                    // A new listener replaces the one an earlier fade-out left on this view's
                    // animator. That old end callback would otherwise make the check INVISIBLE
                    // again right after it fades in.
                    enabledCheck.animate()
                            .alpha(1f)
                            .setDuration(100)
                            .setInterpolator(new AccelerateInterpolator())
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    enabledCheck.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }

                                public void onAnimationCancel(Animator animation) {}
                                public void onAnimationRepeat(Animator animation) {}
                            });

                    //Animar la palomita de la opción deseleccionada de 100 a 0
                    disabledCheck.setAlpha(1f);
                    // Alpha is set to 1 above so the fade-out starts fully visible. The end
                    // callback leaves the check INVISIBLE, as updateCheckmarks would.
                    disabledCheck.animate()
                            .alpha(0f)
                            .setDuration(100)
                            .setInterpolator(new AccelerateInterpolator())
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    disabledCheck.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    disabledCheck.setVisibility(View.INVISIBLE);
                                }

                                public void onAnimationCancel(Animator animation) {}
                                public void onAnimationRepeat(Animator animation) {}
                            });
                }

                // Assigned after the check so it tests the previous value. Further taps on the
                // enabled row find 0 and animate nothing.
                selectedOption = 0;
            }
        });


        //Si se toca la opción desactivado, mover la marca a desactivado
        disabledContainer.setOnClickListener(new View.OnClickListener() {
            // Mirrors the enabled row: the fades happen only when the previous value was exactly
            // 0.
            public void onClick(View v) {

                //Las animaciones solo se aplican si estaba seleccionada la opción activado
                if (selectedOption == 0) {
                    //Animar la palomita de la opción seleccionada de 0 a 100 a lo largo de 100ms, usando un acelerado por AccelerateInterpolator
                    disabledCheck.setAlpha(0f);
                    // A fresh listener here too, so an earlier fade-out's end callback cannot hide
                    // the check right after it fades in.
                    disabledCheck.animate()
                            .alpha(1f)
                            .setDuration(100)
                            .setInterpolator(new AccelerateInterpolator())
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    disabledCheck.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }

                                public void onAnimationCancel(Animator animation) {}
                                public void onAnimationRepeat(Animator animation) {}
                            });

                    //Animar la palomita de la opción deseleccionada de 100 a 0
                    enabledCheck.setAlpha(1f);
                    enabledCheck.animate()
                            .alpha(0f)
                            .setDuration(100)
                            .setInterpolator(new AccelerateInterpolator())
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    enabledCheck.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    enabledCheck.setVisibility(View.INVISIBLE);
                                }

                                public void onAnimationCancel(Animator animation) {}
                                public void onAnimationRepeat(Animator animation) {}
                            });
                }

                selectedOption = 1;
            }
        });

    }


    private void noop(){

    }


    /*
        Realiza la animación de entrada de la ventana
     */
    private void startEntranceAnimation(){

        // At most one run per onCreate. Focus gains keep posting calls, but only onCreate sets the
        // flag to true again.
        if (animationPending) {

            animationPending = false;

            // The icons stay hidden until their own animation starts, so the disabled icon is not
            // seen waiting at its start position during the 100 ms delay.
            enabledIcon.setVisibility(View.INVISIBLE);
            disabledIcon.setVisibility(View.INVISIBLE);

            //Desplazar de izquierda a derecha en 300ms el ícono del campo activado
            enabledIcon.setX(0-enabledIcon.getWidth());
            int startDelay = 0;
            int duration = 300;
            // The icon ends at x = m, where m is the margin dimension in pixels, regardless of its
            // layout position. setX starts it one width left of the parent's edge, and the
            // translation adds the width plus m. Example: width 64 px, m = 32 px; it starts at x =
            // -64, moves 96 px and stops at x = 32.
            enabledIcon.animate()
                    .translationXBy(enabledIcon.getWidth()+ (int) getResources().getDimension(R.dimen.profilesettings_fields_icon_marginleft))
                    .setDuration(duration)
                    .withLayer()
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }

                        public void onAnimationStart(Animator animator) {
                            enabledIcon.setVisibility(View.VISIBLE);
                        }
                    });

            //Desplazar de izquierda a derecha en 300ms el ícono del campo desactivado, iniciar después de 100ms
            disabledIcon.setX(0-disabledIcon.getWidth());
            // The disabled icon starts 100 ms after the enabled one, so they run from 0 to 300 ms
            // and from 100 to 400 ms.
            startDelay = 100;
            duration = 300;
            disabledIcon.animate()
                    .translationXBy(disabledIcon.getWidth()+ (int) getResources().getDimension(R.dimen.profilesettings_fields_icon_marginleft))
                    .setStartDelay(startDelay)
                    .setDuration(duration)
                    .withLayer()
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }

                        public void onAnimationStart(Animator animator) {
                            disabledIcon.setVisibility(View.VISIBLE);
                        }
                    });

        }

    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        // Font scale is fixed at 1.0 so the system text size does not change this screen's text.
        // The other settings of newBase's configuration are kept.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.context = this;
        this.activity = this;
        // Created before setLabels and the entrance animation use AppController.localize.
        new AppController(getApplicationContext());

        setContentView(R.layout.activity_profilesettings);

        //Revisar si se trata de una recreación de la actividad restaurando el estado guardado o si es una ejecución inicial
        if (savedInstanceState == null) {

            //Recuperar los parámetros de la actividad, definidos en el intent con la clave "settingsValue"
            //Si son nulos, definir como valor inicial 0
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                selectedOption = 0;
            } else {
                // Extras without the key yield 0 from getInt, which is the valid value for sound
                // enabled.
                selectedOption= extras.getInt("settingsValue");
            }

        }else{
            // Reads back the Integer that onSaveInstanceState stored under the same key.
            selectedOption = (Integer) savedInstanceState.getSerializable("settingsValue");
        }

        bindViews();
        setLabels();
        updateCheckmarks();
        setListeners();
        noop();
        // Arms the entrance animation for the next focus gain, on every create including
        // recreation.
        animationPending = true;

    }

    @Override
    protected void onPause() { super.onPause(); }

    @Override
    protected void onResume() { super.onResume(); }

    /*
        Se encarga de guardar el estado de la activity
    */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        //Guardar la opción seleccionada
        savedInstanceState.putSerializable("settingsValue", selectedOption);
        AppController.logDebug("onSaveInstanceState");
        // Cleared so the icons do not slide in again when focus returns after the state was saved.
        // A recreated activity re-arms it in onCreate.
        animationPending = false;

    }


    @Override
    protected void onStop() { super.onStop(); }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The animation reads getWidth, which is 0 before layout, so it is posted 50 ms after
        // focus instead of running from onCreate. Repeated focus gains are absorbed by
        // animationPending.
        if (hasFocus) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startEntranceAnimation();
                }
            }, 50);
        }
    }

}
