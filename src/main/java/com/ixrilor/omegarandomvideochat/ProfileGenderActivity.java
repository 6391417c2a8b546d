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
 * Lets the user pick a gender and returns it to the caller under "genderValue": 1 is man, 2 is
 * woman. The same key is read from the starting intent and from saved state, so a returned value
 * can be passed back in unchanged.
 */
public class ProfileGenderActivity extends AppCompatActivity {


    private Context context;
    private AppCompatActivity activity;

    //Indica si la animación de entrada está pendiente
    private Boolean animationPending = true;

    //Parámetro recibido (1 = hombre, 2 = mujer)
    private int selectedGender = 1;

    //Controles de la vista
    private ImageView backgroundView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView closeIcon;

    private TextView womanLabel;
    private TextView womanValue;
    private ImageView womanIcon;
    private ImageView womanCheck;

    private TextView manLabel;
    private TextView manValue;
    private ImageView manIcon;
    private ImageView manCheck;

    private Button saveButton;

    private LinearLayout womanContainer;
    private LinearLayout manContainer;


    /*
        Vincula los controles definidos en la vista con las variables definidas
     */
    private void bindViews(){
        backgroundView = findViewById(R.id.profilegender_background);
        titleView = findViewById(R.id.profilegender_title);
        subtitleView = findViewById(R.id.profilegender_subtitle);
        closeIcon = findViewById(R.id.profilegender_close_icon);
        womanLabel = findViewById(R.id.profilegender_field_woman_label);
        womanValue = findViewById(R.id.profilegender_field_woman_value);
        womanIcon = findViewById(R.id.profilegender_field_woman_icon);
        womanCheck = findViewById(R.id.profilegender_field_woman_check);
        manLabel = findViewById(R.id.profilegender_field_man_label);
        manValue = findViewById(R.id.profilegender_field_man_value);
        manIcon = findViewById(R.id.profilegender_field_man_icon);
        manCheck = findViewById(R.id.profilegender_field_man_check);
        saveButton = findViewById(R.id.profilegender_save_button);
        womanContainer = findViewById(R.id.profilegender_field_woman_container);
        manContainer = findViewById(R.id.profilegender_field_man_container);
    }


    /*
        Define el texto localizado de los controles que se usarán en la vista
     */
    private void setLabels(){
        titleView.setText(AppController.localize("Gender"));
        subtitleView.setText(AppController.localize("Select your gender") + "\n" + AppController.localize("you can't change it once registered."));
        womanLabel.setText(AppController.localize("I am a woman"));
        womanValue.setText(AppController.localize("Woman"));
        manLabel.setText(AppController.localize("I am a man"));
        manValue.setText(AppController.localize("Man"));
        saveButton.setText(AppController.localize("SELECT"));
    }


    /*
        Muestra u oculta las palomitas de acuerdo a la opción seleccionada
     */
    private void updateCheckmarks(){
        // Only 1 shows the man check. 2 and any other value show the woman check.
        if (selectedGender == 1) {
            womanCheck.setVisibility(View.INVISIBLE);
            manCheck.setVisibility(View.VISIBLE);
        } else {
            womanCheck.setVisibility(View.VISIBLE);
            manCheck.setVisibility(View.INVISIBLE);
        }
    }


    /*
        Define los onclick listeners para los controles en la vista
     */
    private void setListeners(){

        //Cerrar la interfaz sin regresar opción
        closeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setResult is not called here, so the caller gets RESULT_CANCELED and no data.
                finish();
            }
        });

        //Enviar el valor de la opción seleccionada para la configuración y regresar con resultCode OK
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("genderValue", selectedGender);
                setResult(RESULT_OK, intent);
                finish();
            }
        });



        //Si se toca la opción mujer, mover la marca a mujer
        womanContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //Animar la palomita de la opción seleccionada de 0 a 100 y dejarla en Visible a lo largo de 100ms, usando un acelerado por AccelerateInterpolator
                //La animación solo se aplica si la opción no estaba seleccionada (es decir, que cualquier valor diferente a mujer)
                if (selectedGender != 2) {
                    // Starting from alpha 0 makes the fade visible even when the check was left at
                    // alpha 1 by the layout or an earlier fade-in.
                    womanCheck.setAlpha(0f);
                    // setListener replaces whatever listener an earlier fade-out left on this
                    // view's animator. Without it, that old end callback would set the check
                    // INVISIBLE right after it fades in.
                    womanCheck.animate()
                            .alpha(1f)
                            .setDuration(100)
                            .setInterpolator(new AccelerateInterpolator())
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    womanCheck.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }

                                public void onAnimationCancel(Animator animation) {}
                                public void onAnimationRepeat(Animator animation) {}
                            });
                }

                //Animar la palomita de la opción deseleccionada de 100 a 0, de igual forma se aplica solo si la opción estaba seleccionada previamente
                if (selectedGender == 1) {
                    // Alpha is set to 1 first so the fade starts fully visible. The end callback
                    // then leaves the check INVISIBLE, as updateCheckmarks would.
                    manCheck.setAlpha(1f);
                    manCheck.animate()
                            .alpha(0f)
                            .setDuration(100)
                            .setInterpolator(new AccelerateInterpolator())
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    manCheck.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    manCheck.setVisibility(View.INVISIBLE);
                                }

                                public void onAnimationCancel(Animator animation) {}
                                public void onAnimationRepeat(Animator animation) {}
                            });
                }

                // Assigned after both checks so they compare against the previous value. Tapping
                // woman again finds 2 and animates nothing.
                selectedGender = 2;
            }
        });


        //Si se toca la opción hombre, mover la marca a hombre
        manContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //Animar la palomita de la opción seleccionada de 0 a 100 a lo largo de 100ms, usando un acelerado por AccelerateInterpolator
                //La animación solo se aplica si la opción no estaba seleccionada previamente
                if (selectedGender != 1) {
                    // Same pattern as the woman row: fade in only when man was not already chosen.
                    // The fresh listener keeps an earlier fade-out's end callback from hiding the
                    // check again.
                    manCheck.setAlpha(0f);
                    manCheck.animate()
                            .alpha(1f)
                            .setDuration(100)
                            .setInterpolator(new AccelerateInterpolator())
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    manCheck.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }

                                public void onAnimationCancel(Animator animation) {}
                                public void onAnimationRepeat(Animator animation) {}
                            });
                }

                //Animar la palomita de la opción deseleccionada de 100 a 0, de igual forma se aplica solo si la opción estaba seleccionada previamente
                if (selectedGender == 2) {
                    womanCheck.setAlpha(1f);
                    womanCheck.animate()
                            .alpha(0f)
                            .setDuration(100)
                            .setInterpolator(new AccelerateInterpolator())
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    womanCheck.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    womanCheck.setVisibility(View.INVISIBLE);
                                }

                                public void onAnimationCancel(Animator animation) {}
                                public void onAnimationRepeat(Animator animation) {}
                            });
                }

                selectedGender = 1;
            }
        });

    }


    private void noop(){

    }


    /*
        Realiza la animación de entrada de la ventana
     */
    private void startEntranceAnimation(){

        // Runs at most once per onCreate. Every focus gain posts a call, but only onCreate sets
        // the flag back to true.
        if (animationPending) {

            animationPending = false;

            // Both icons stay hidden until their own animation starts, so the man icon is not
            // shown at its start position during its 100 ms delay.
            womanIcon.setVisibility(View.INVISIBLE);
            manIcon.setVisibility(View.INVISIBLE);

            //Desplazar de izquierda a derecha en 300ms el ícono del campo mujer
            womanIcon.setX(0-womanIcon.getWidth());
            int startDelay = 0;
            int duration = 300;
            // setX puts the icon one width left of the parent's edge, and translating by width
            // plus m (the margin dimension, in pixels) ends it at x = m wherever it was laid out.
            // Example: width 96 px, m = 24 px; it starts at x = -96, moves 120 px and ends at x =
            // 24.
            womanIcon.animate()
                    .translationXBy(womanIcon.getWidth()+ (int) getResources().getDimension(R.dimen.profilegender_fields_icon_marginleft))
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
                            womanIcon.setVisibility(View.VISIBLE);
                        }
                    });

            //Desplazar de izquierda a derecha en 300ms el ícono del campo hombre, iniciar después de 100ms
            manIcon.setX(0-manIcon.getWidth());
            // The man icon starts 100 ms later, so the woman icon runs from 0 to 300 ms and the
            // man icon from 100 to 400 ms.
            startDelay = 100;
            duration = 300;
            manIcon.animate()
                    .translationXBy(manIcon.getWidth()+ (int) getResources().getDimension(R.dimen.profilegender_fields_icon_marginleft))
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
                            manIcon.setVisibility(View.VISIBLE);
                        }
                    });

        }

    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        // Font scale is forced to 1.0 so the system text size setting does not resize this
        // screen's text. The rest of newBase's configuration is copied unchanged.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.context = this;
        this.activity = this;
        // Created before setLabels and the entrance animation call AppController.localize.
        new AppController(getApplicationContext());

        setContentView(R.layout.activity_profilegender);

        //Revisar si se trata de una recreación de la actividad restaurando el estado guardado o si es una ejecución inicial
        if (savedInstanceState == null) {

            //Recuperar los parámetros de la actividad, definidos en el intent con la clave "genderValue"
            //Si son nulos, definir como valor inicial hombre
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                selectedGender = 1;
            } else {
                // Extras that are present but lack the key give 0 from getInt, which is turned
                // into man below.
                selectedGender= extras.getInt("genderValue");
            }

        }else{
            // Reads back the Integer that onSaveInstanceState stored under the same key.
            selectedGender = (Integer) savedInstanceState.getSerializable("genderValue");
        }

        //Si no hay género definido (0), usar hombre por defecto
        if (selectedGender == 0) {
            // 0 means no gender from either source and becomes man. 2 and other values pass
            // through.
            selectedGender = 1;
        }

        bindViews();
        setLabels();
        updateCheckmarks();
        setListeners();
        noop();
        // Arms the entrance animation for the next focus gain. It is set on every create,
        // including after recreation.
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

        //Guardar el género seleccionado
        savedInstanceState.putSerializable("genderValue", selectedGender);
        AppController.logDebug("onSaveInstanceState");
        // Cleared so the icons do not slide in again when focus returns after the state was saved,
        // as when coming back from another screen. A recreated activity re-arms it in onCreate.
        animationPending = false;

    }


    @Override
    protected void onStop() { super.onStop(); }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // startEntranceAnimation reads getWidth, which is 0 before layout, so it is posted 50 ms
        // after focus instead of running from onCreate. Focus can be gained many times, and
        // animationPending limits the animation to one run.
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
