package cl.evdato.familia;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int brand_primary = 0x7f050026;
    public static int brand_primary_dark = 0x7f050027;
    public static int brand_accent = 0x7f050025;
    public static int brand_secondary = 0x7f050028;

    public static int bg_screen = 0x7f050022;
    public static int bg_card = 0x7f050021;
    public static int bg_subtle = 0x7f050023;

    public static int border_subtle = 0x7f050024;

    public static int text_primary = 0x7f050326;
    public static int text_secondary = 0x7f050327;
    public static int text_muted = 0x7f050324;
    public static int text_on_brand = 0x7f050325;

    public static int status_good = 0x7f050318;
    public static int status_good_bg = 0x7f050319;
    public static int status_warn = 0x7f05031c;
    public static int status_warn_bg = 0x7f05031d;
    public static int status_bad = 0x7f050316;
    public static int status_bad_bg = 0x7f050317;
    public static int status_info = 0x7f05031a;
    public static int status_info_bg = 0x7f05031b;

    public static int chat_mine = 0x7f05003b;
    public static int chat_other = 0x7f05003c;
  }

  public static final class string {
    private string() {
    }

    public static int select_school_prompt = 0x7f1100cc;
    public static int rut_or_email_hint = 0x7f1100c6;
    public static int password_hint = 0x7f1100be;
    public static int first_time_pin_hint = 0x7f11004f;
    public static int btn_login = 0x7f110025;
    public static int btn_detect_school = 0x7f110024;
    public static int cancel = 0x7f11002d;
    public static int retry = 0x7f1100c5;
    public static int loading = 0x7f110058;
    public static int save = 0x7f1100c7;
    public static int gcm_defaultSenderId = 0x7f110050;
    public static int google_storage_bucket = 0x7f110054;
    public static int google_api_key = 0x7f110051;
    public static int google_app_id = 0x7f110052;
    public static int project_id = 0x7f1100c4;
    public static int google_crash_reporting_api_key = 0x7f110053;
    public static int app_name = 0x7f11001c;
    public static int web_only_message = 0x7f1100d1;
    public static int web_only_title = 0x7f1100d2;
    public static int close = 0x7f110032;
    public static int send = 0x7f1100cd;
    public static int login_subtitle = 0x7f110059;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_evdato_logo = 0x7f0700a4;
    public static int ic_school_24 = 0x7f0700c0;
    public static int ic_book_24 = 0x7f0700a5;
    public static int ic_logout_24 = 0x7f0700b5;
    public static int ic_shield_24 = 0x7f0700c4;
    public static int bg_card_outline = 0x7f070079;
    public static int ic_schedule_24 = 0x7f0700bf;
    public static int ic_people_24 = 0x7f0700be;
    public static int ic_notifications_24 = 0x7f0700bd;
    public static int ic_chat_24 = 0x7f0700ac;
    public static int ic_search_24 = 0x7f0700c1;
    public static int ic_edit_24 = 0x7f0700b1;
    public static int ic_arrow_back_24 = 0x7f0700a0;
    public static int ic_home_24 = 0x7f0700b2;
    public static int ic_assignment_24 = 0x7f0700a2;
    public static int ic_add_24 = 0x7f07009f;
    public static int bg_chat_bubble_mine = 0x7f07007a;
    public static int ic_send_24 = 0x7f0700c3;
    public static int ic_attach_24 = 0x7f0700a3;
    public static int ic_check_24 = 0x7f0700ad;
    public static int bg_pill_badge = 0x7f07007c;
    public static int bg_chat_bubble_other = 0x7f07007b;
    public static int ic_key_24 = 0x7f0700b3;
    public static int ic_delete_24 = 0x7f0700b0;
  }

  public static final class layout {
    private layout() {
    }

    public static int item_generic_card = 0x7f0b003e;
    public static int dialog_doc_anotacion = 0x7f0b0033;
    public static int item_chat_message = 0x7f0b003c;
    public static int dialog_justificar_inasistencia = 0x7f0b0036;
    public static int activity_portal_shell = 0x7f0b001f;
    public static int dialog_doc_mensaje = 0x7f0b0035;
    public static int fragment_home_dashboard = 0x7f0b0038;
    public static int activity_chat_thread = 0x7f0b001d;
    public static int fragment_segmented_list = 0x7f0b0039;
    public static int activity_login = 0x7f0b001e;
    public static int dialog_doc_evaluacion = 0x7f0b0034;
    public static int activity_splash = 0x7f0b0020;
    public static int activity_change_password = 0x7f0b001c;
    public static int item_chat_thread = 0x7f0b003d;
    public static int item_school_picker = 0x7f0b003f;
    public static int dialog_school_picker = 0x7f0b0037;
  }

  public static final class id {
    private id() {
    }

    public static int btnCard3 = 0x7f08006c;
    public static int tvRoleHintBadge = 0x7f080266;
    public static int tvItemSchoolMeta = 0x7f08025a;
    public static int cbMsgConfirmar = 0x7f080080;
    public static int swipeRefresh = 0x7f08020b;
    public static int tvEmptyState = 0x7f08024c;
    public static int topActionBar = 0x7f080231;
    public static int spEvalTipo = 0x7f0801ef;
    public static int etJustFecha = 0x7f0800dd;
    public static int etSearchSchool = 0x7f0800e5;
    public static int tvHomeAsistencia = 0x7f080250;
    public static int tvSchoolsEmpty = 0x7f080267;
    public static int tvPickerTitle = 0x7f080265;
    public static int spAnotEstudiante = 0x7f0801ec;
    public static int etEvalDesc = 0x7f0800d9;
    public static int pbLogin = 0x7f0801ab;
    public static int loginHeader = 0x7f080130;
    public static int etLoginPassword = 0x7f0800e0;
    public static int tvLoginSchoolSubtitle = 0x7f080261;
    public static int ivStudentAvatar = 0x7f080120;
    public static int tvHomeStudentName = 0x7f080258;
    public static int tvThreadCounterpart = 0x7f08026b;
    public static int tvCardBadge = 0x7f080243;
    public static int chipGroupSegments = 0x7f08008e;
    public static int etJustFechaFin = 0x7f0800de;
    public static int spJustTipo = 0x7f0801f0;
    public static int tvCardSubtitle = 0x7f080246;
    public static int btnSavePassword = 0x7f080076;
    public static int cardHomeChatBanner = 0x7f08007d;
    public static int etNewPass = 0x7f0800e4;
    public static int cardSelectedSchool = 0x7f08007e;
    public static int fragmentContainer = 0x7f0800f7;
    public static int llHomeUpcomingEvals = 0x7f08012f;
    public static int rvChatMessages = 0x7f0801c3;
    public static int tvHeaderSubtitle = 0x7f08024e;
    public static int chatRowRoot = 0x7f08008b;
    public static int btnJustAttach = 0x7f080074;
    public static int bottomNav = 0x7f080060;
    public static int tvBubbleBody = 0x7f080240;
    public static int btnCard2 = 0x7f08006b;
    public static int etJustMotivo = 0x7f0800df;
    public static int btnLoginSubmit = 0x7f080075;
    public static int portalHeader = 0x7f0801b1;
    public static int btnSecondaryAction = 0x7f080077;
    public static int chatBubble = 0x7f080089;
    public static int etLoginRut = 0x7f0800e1;
    public static int btnHomeQuick3 = 0x7f080072;
    public static int tvChatTitle = 0x7f08024a;
    public static int btnHomeQuick4 = 0x7f080073;
    public static int llCardActions = 0x7f08012e;
    public static int tvPickerDomain = 0x7f080264;
    public static int hsvSegments = 0x7f08010b;
    public static int etCurrentPass = 0x7f0800d8;
    public static int tvLoginSchoolName = 0x7f080260;
    public static int tvLoginVersion = 0x7f080262;
    public static int btnCard1 = 0x7f08006a;
    public static int tvAnotEstLabel = 0x7f08023f;
    public static int etMsgCuerpo = 0x7f0800e2;
    public static int etEvalHora = 0x7f0800db;
    public static int tvMsgDestinoLabel = 0x7f080263;
    public static int pbChangePass = 0x7f0801a9;
    public static int recyclerView = 0x7f0801ba;
    public static int tvThreadTime = 0x7f08026d;
    public static int rvSchools = 0x7f0801c4;
    public static int tvChatEmpty = 0x7f080248;
    public static int tvLblCursoEval = 0x7f08025e;
    public static int splashRoot = 0x7f0801f4;
    public static int nav_ap_inicio = 0x7f080170;
    public static int tvHeaderPill = 0x7f08024d;
    public static int tvHomeAsistenciaHint = 0x7f080251;
    public static int btnDetectSchool = 0x7f08006f;
    public static int spEvalAsignatura = 0x7f0801ed;
    public static int ivHeaderLogo = 0x7f08011c;
    public static int etMsgTitulo = 0x7f0800e3;
    public static int tvHomeGreeting = 0x7f080254;
    public static int tvDialogSchoolTitle = 0x7f08024b;
    public static int btnTopAction = 0x7f080078;
    public static int tvItemSchoolBadge = 0x7f080259;
    public static int pbChatLoad = 0x7f0801aa;
    public static int btnHomeQuick1 = 0x7f080070;
    public static int toolbarChangePass = 0x7f08022f;
    public static int tvThreadContext = 0x7f08026a;
    public static int nav_ap_convivencia = 0x7f08016f;
    public static int spEvalCurso = 0x7f0801ee;
    public static int tvThreadPreview = 0x7f08026c;
    public static int ivItemSchoolLogo = 0x7f08011d;
    public static int spMsgCurso = 0x7f0801f1;
    public static int nav_ap_profesores = 0x7f080171;
    public static int ivLoginLogo = 0x7f08011e;
    public static int spAnotClasif = 0x7f0801eb;
    public static int tvThreadUnread = 0x7f08026e;
    public static int nav_est_academico = 0x7f080176;
    public static int nav_ap_comunicados = 0x7f08016e;
    public static int nav_est_inicio = 0x7f080178;
    public static int etEvalFecha = 0x7f0800da;
    public static int tvBubbleMeta = 0x7f080241;
    public static int tvSplashSubtitle = 0x7f080268;
    public static int swipeHome = 0x7f08020a;
    public static int tvCardTitle = 0x7f080247;
    public static int nav_est_horario = 0x7f080177;
    public static int nav_ap_academico = 0x7f08016d;
    public static int tvChatSubtitle = 0x7f080249;
    public static int etAnotObservacion = 0x7f0800d5;
    public static int etAnotMedida = 0x7f0800d3;
    public static int tvBubbleSender = 0x7f080242;
    public static int tvSplashTitle = 0x7f080269;
    public static int etConfirmPass = 0x7f0800d7;
    public static int tvLoginError = 0x7f08025f;
    public static int btnChatSend = 0x7f08006e;
    public static int etAnotMotivo = 0x7f0800d4;
    public static int tvLblAsigEval = 0x7f08025d;
    public static int etChatInput = 0x7f0800d6;
    public static int pbSplash = 0x7f0801ac;
    public static int tvCardBody = 0x7f080244;
    public static int btnChatBack = 0x7f08006d;
    public static int nav_doc_anotaciones = 0x7f080172;
    public static int btnHomeQuick2 = 0x7f080071;
    public static int etEvalTitulo = 0x7f0800dc;
    public static int tvHomePromedioHint = 0x7f080256;
    public static int nav_doc_cursos = 0x7f080173;
    public static int tvHomePromedio = 0x7f080255;
    public static int tvHomeStudentMeta = 0x7f080257;
    public static int tvJustFileName = 0x7f08025c;
    public static int nav_doc_mensajes = 0x7f080175;
    public static int nav_doc_evaluaciones = 0x7f080174;
    public static int chatHeader = 0x7f08008a;
    public static int ivSplashLogo = 0x7f08011f;
    public static int nav_est_vida = 0x7f080179;
    public static int tvCardFooter = 0x7f080245;
    public static int tvHeaderTitle = 0x7f08024f;
    public static int tvHomeChatBannerSub = 0x7f080252;
    public static int tvHomeChatBannerTitle = 0x7f080253;
    public static int tvItemSchoolName = 0x7f08025b;
  }

  public static final class menu {
    private menu() {
    }

    public static int menu_estudiante = 0x7f0d0002;
    public static int menu_apoderado = 0x7f0d0000;
    public static int menu_docente = 0x7f0d0001;
  }

  public static final class xml {
    private xml() {
    }

    public static int network_security_config = 0x7f140002;
    public static int file_paths = 0x7f140000;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_EvdaTo = 0x7f120221;
    public static int Widget_EvdaTo_Card = 0x7f120331;
    public static int Widget_EvdaTo_Button = 0x7f120330;
    public static int Widget_EvdaTo_OutlinedButton = 0x7f120332;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;
  }
}
