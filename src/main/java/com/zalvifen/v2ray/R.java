package com.zalvifen.v2ray;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131099713;

    public static int iconBackground = 2131099714;

    private color() {
    }
  }

  public static final class drawable {
    public static int btn_google = 2131230813;

    public static int flag_ad = 2131230839;

    public static int flag_ae = 2131230840;

    public static int flag_af = 2131230841;

    public static int flag_ag = 2131230842;

    public static int flag_ai = 2131230843;

    public static int flag_al = 2131230844;

    public static int flag_am = 2131230845;

    public static int flag_ao = 2131230846;

    public static int flag_aq = 2131230847;

    public static int flag_ar = 2131230848;

    public static int flag_as = 2131230849;

    public static int flag_at = 2131230850;

    public static int flag_au = 2131230851;

    public static int flag_aw = 2131230852;

    public static int flag_ax = 2131230853;

    public static int flag_az = 2131230854;

    public static int flag_ba = 2131230855;

    public static int flag_bb = 2131230856;

    public static int flag_bd = 2131230857;

    public static int flag_be = 2131230858;

    public static int flag_bf = 2131230859;

    public static int flag_bg = 2131230860;

    public static int flag_bh = 2131230861;

    public static int flag_bi = 2131230862;

    public static int flag_bj = 2131230863;

    public static int flag_bl = 2131230864;

    public static int flag_bm = 2131230865;

    public static int flag_bn = 2131230866;

    public static int flag_bo = 2131230867;

    public static int flag_bq = 2131230868;

    public static int flag_br = 2131230869;

    public static int flag_bs = 2131230870;

    public static int flag_bt = 2131230871;

    public static int flag_bv = 2131230872;

    public static int flag_bw = 2131230873;

    public static int flag_by = 2131230874;

    public static int flag_bz = 2131230875;

    public static int flag_ca = 2131230876;

    public static int flag_cc = 2131230877;

    public static int flag_cd = 2131230878;

    public static int flag_cf = 2131230879;

    public static int flag_cg = 2131230880;

    public static int flag_ch = 2131230881;

    public static int flag_ci = 2131230882;

    public static int flag_ck = 2131230883;

    public static int flag_cl = 2131230884;

    public static int flag_cm = 2131230885;

    public static int flag_cn = 2131230886;

    public static int flag_co = 2131230887;

    public static int flag_cr = 2131230888;

    public static int flag_cu = 2131230889;

    public static int flag_cv = 2131230890;

    public static int flag_cw = 2131230891;

    public static int flag_cx = 2131230892;

    public static int flag_cy = 2131230893;

    public static int flag_cz = 2131230894;

    public static int flag_de = 2131230895;

    public static int flag_dj = 2131230896;

    public static int flag_dk = 2131230897;

    public static int flag_dm = 2131230898;

    public static int flag_do = 2131230899;

    public static int flag_dz = 2131230900;

    public static int flag_ec = 2131230901;

    public static int flag_ee = 2131230902;

    public static int flag_eg = 2131230903;

    public static int flag_eh = 2131230904;

    public static int flag_er = 2131230905;

    public static int flag_es = 2131230906;

    public static int flag_et = 2131230907;

    public static int flag_eu = 2131230908;

    public static int flag_fi = 2131230909;

    public static int flag_fj = 2131230910;

    public static int flag_fk = 2131230911;

    public static int flag_fm = 2131230912;

    public static int flag_fo = 2131230913;

    public static int flag_fr = 2131230914;

    public static int flag_ga = 2131230915;

    public static int flag_gb = 2131230916;

    public static int flag_gb_eng = 2131230917;

    public static int flag_gb_nir = 2131230918;

    public static int flag_gb_sct = 2131230919;

    public static int flag_gb_wls = 2131230920;

    public static int flag_gd = 2131230921;

    public static int flag_ge = 2131230922;

    public static int flag_gf = 2131230923;

    public static int flag_gg = 2131230924;

    public static int flag_gh = 2131230925;

    public static int flag_gi = 2131230926;

    public static int flag_gl = 2131230927;

    public static int flag_gm = 2131230928;

    public static int flag_gn = 2131230929;

    public static int flag_gp = 2131230930;

    public static int flag_gq = 2131230931;

    public static int flag_gr = 2131230932;

    public static int flag_gs = 2131230933;

    public static int flag_gt = 2131230934;

    public static int flag_gu = 2131230935;

    public static int flag_gw = 2131230936;

    public static int flag_gy = 2131230937;

    public static int flag_hk = 2131230938;

    public static int flag_hm = 2131230939;

    public static int flag_hn = 2131230940;

    public static int flag_hr = 2131230941;

    public static int flag_ht = 2131230942;

    public static int flag_hu = 2131230943;

    public static int flag_id = 2131230944;

    public static int flag_ie = 2131230945;

    public static int flag_il = 2131230946;

    public static int flag_im = 2131230947;

    public static int flag_in = 2131230948;

    public static int flag_io = 2131230949;

    public static int flag_iq = 2131230950;

    public static int flag_ir = 2131230951;

    public static int flag_is = 2131230952;

    public static int flag_it = 2131230953;

    public static int flag_je = 2131230954;

    public static int flag_jm = 2131230955;

    public static int flag_jo = 2131230956;

    public static int flag_jp = 2131230957;

    public static int flag_ke = 2131230958;

    public static int flag_kg = 2131230959;

    public static int flag_kh = 2131230960;

    public static int flag_ki = 2131230961;

    public static int flag_km = 2131230962;

    public static int flag_kn = 2131230963;

    public static int flag_kp = 2131230964;

    public static int flag_kr = 2131230965;

    public static int flag_kw = 2131230966;

    public static int flag_ky = 2131230967;

    public static int flag_kz = 2131230968;

    public static int flag_la = 2131230969;

    public static int flag_lb = 2131230970;

    public static int flag_lc = 2131230971;

    public static int flag_li = 2131230972;

    public static int flag_lk = 2131230973;

    public static int flag_lr = 2131230974;

    public static int flag_ls = 2131230975;

    public static int flag_lt = 2131230976;

    public static int flag_lu = 2131230977;

    public static int flag_lv = 2131230978;

    public static int flag_ly = 2131230979;

    public static int flag_ma = 2131230980;

    public static int flag_mc = 2131230981;

    public static int flag_md = 2131230982;

    public static int flag_me = 2131230983;

    public static int flag_mf = 2131230984;

    public static int flag_mg = 2131230985;

    public static int flag_mh = 2131230986;

    public static int flag_mk = 2131230987;

    public static int flag_ml = 2131230988;

    public static int flag_mm = 2131230989;

    public static int flag_mn = 2131230990;

    public static int flag_mo = 2131230991;

    public static int flag_mp = 2131230992;

    public static int flag_mq = 2131230993;

    public static int flag_mr = 2131230994;

    public static int flag_ms = 2131230995;

    public static int flag_mt = 2131230996;

    public static int flag_mu = 2131230997;

    public static int flag_mv = 2131230998;

    public static int flag_mw = 2131230999;

    public static int flag_mx = 2131231000;

    public static int flag_my = 2131231001;

    public static int flag_mz = 2131231002;

    public static int flag_na = 2131231003;

    public static int flag_nc = 2131231004;

    public static int flag_ne = 2131231005;

    public static int flag_nf = 2131231006;

    public static int flag_ng = 2131231007;

    public static int flag_ni = 2131231008;

    public static int flag_nl = 2131231009;

    public static int flag_no = 2131231010;

    public static int flag_np = 2131231011;

    public static int flag_nr = 2131231012;

    public static int flag_nu = 2131231013;

    public static int flag_nz = 2131231014;

    public static int flag_om = 2131231015;

    public static int flag_pa = 2131231016;

    public static int flag_pe = 2131231017;

    public static int flag_pf = 2131231018;

    public static int flag_pg = 2131231019;

    public static int flag_ph = 2131231020;

    public static int flag_pk = 2131231021;

    public static int flag_pl = 2131231022;

    public static int flag_pm = 2131231023;

    public static int flag_pn = 2131231024;

    public static int flag_pr = 2131231025;

    public static int flag_ps = 2131231026;

    public static int flag_pt = 2131231027;

    public static int flag_pw = 2131231028;

    public static int flag_py = 2131231029;

    public static int flag_qa = 2131231030;

    public static int flag_re = 2131231031;

    public static int flag_ro = 2131231032;

    public static int flag_rs = 2131231033;

    public static int flag_ru = 2131231034;

    public static int flag_rw = 2131231035;

    public static int flag_sa = 2131231036;

    public static int flag_sb = 2131231037;

    public static int flag_sc = 2131231038;

    public static int flag_sd = 2131231039;

    public static int flag_se = 2131231040;

    public static int flag_sg = 2131231041;

    public static int flag_sh = 2131231042;

    public static int flag_si = 2131231043;

    public static int flag_sj = 2131231044;

    public static int flag_sk = 2131231045;

    public static int flag_sl = 2131231046;

    public static int flag_sm = 2131231047;

    public static int flag_sn = 2131231048;

    public static int flag_so = 2131231049;

    public static int flag_sr = 2131231050;

    public static int flag_ss = 2131231051;

    public static int flag_st = 2131231052;

    public static int flag_sv = 2131231053;

    public static int flag_sx = 2131231054;

    public static int flag_sy = 2131231055;

    public static int flag_sz = 2131231056;

    public static int flag_tc = 2131231057;

    public static int flag_td = 2131231058;

    public static int flag_tf = 2131231059;

    public static int flag_tg = 2131231060;

    public static int flag_th = 2131231061;

    public static int flag_tj = 2131231062;

    public static int flag_tk = 2131231063;

    public static int flag_tl = 2131231064;

    public static int flag_tm = 2131231065;

    public static int flag_tn = 2131231066;

    public static int flag_to = 2131231067;

    public static int flag_tr = 2131231068;

    public static int flag_tt = 2131231069;

    public static int flag_tv = 2131231070;

    public static int flag_tw = 2131231071;

    public static int flag_tz = 2131231072;

    public static int flag_ua = 2131231073;

    public static int flag_ug = 2131231074;

    public static int flag_um = 2131231075;

    public static int flag_unknown = 2131231076;

    public static int flag_us = 2131231077;

    public static int flag_uy = 2131231078;

    public static int flag_uz = 2131231079;

    public static int flag_va = 2131231080;

    public static int flag_vc = 2131231081;

    public static int flag_ve = 2131231082;

    public static int flag_vg = 2131231083;

    public static int flag_vi = 2131231084;

    public static int flag_vn = 2131231085;

    public static int flag_vu = 2131231086;

    public static int flag_wf = 2131231087;

    public static int flag_ws = 2131231088;

    public static int flag_xk = 2131231089;

    public static int flag_ye = 2131231090;

    public static int flag_yt = 2131231091;

    public static int flag_za = 2131231092;

    public static int flag_zm = 2131231093;

    public static int flag_zw = 2131231094;

    public static int home_banner = 2131231097;

    public static int ic_telegram = 2131231104;

    public static int ic_vpn_notification = 2131231105;

    public static int ic_wechat = 2131231106;

    public static int login_landing = 2131231107;

    public static int splash_logo = 2131231121;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int world_map_dotmatrix = 2131623939;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 2131689504;

    public static int asset_statements = 2131689505;

    public static int default_web_client_id = 2131689537;

    public static int gcm_defaultSenderId = 2131689547;

    public static int google_api_key = 2131689551;

    public static int google_app_id = 2131689552;

    public static int google_crash_reporting_api_key = 2131689553;

    public static int google_storage_bucket = 2131689554;

    public static int project_id = 2131689625;

    public static int push_notification_channel_name = 2131689626;

    public static int vpn_notification_channel_name = 2131689641;

    public static int vpn_notification_text = 2131689642;

    public static int vpn_notification_title = 2131689643;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_ZalviFen = 2131755280;

    private style() {
    }
  }

  public static final class xml {
    public static int locales_config = 2131886081;

    public static int network_security_config = 2131886082;

    public static int update_file_paths = 2131886083;

    private xml() {
    }
  }
}
