;; Builds and checks the directory layout for configuration, data, per-dataset storage and the
;; application. Config and data locations sit in a "camelot" subfolder of the platform base
;; directories, created on demand, though a camelot-datadir environment value replaces the default
;; data directory as given. The get-* functions return path maps keyed by role, initialise-paths
;; creates them, and validate-paths checks each one against a per-key validator table.
(ns ^{:doc "Filesystem abstractions for configuration and data paths."} camelot.market.impl.paths
  (:require [camelot.market.impl.io :as io]
            [camelot.market.impl.util :as util]
            [camelot.market.impl.constants :as constants]
            [camelot.market.impl.platform :as platform]
            [camelot.market.impl.environ :refer [env]]))

;; Creates the directory first so the assertion can pass on a fresh install; the result of
;; assert-dir is returned and used by callers as a parent path.
(defn init-and-assert-dir [d]
  (util/initialise-dir d)
  (util/assert-dir d))

(defn- own-dir [dir]
  (init-and-assert-dir (io/file (init-and-assert-dir dir) "camelot")))

(defn- get-config-dir
  "Return the OS-specific path to the config directory."
  []
  (own-dir (platform/base-config-dir)))

(defn get-config-file
  "Return the OS-specific path to the config file."
  []
  (io/file (get-config-dir) constants/config-filename))

(defn get-legacy-config-file
  "Return the OS-specific path to the config file."
  []
  (io/file (get-config-dir) constants/legacy-config-filename))

(defn- get-default-data-dir
  "Return the OS-specific path to the data directory."
  []
  ;; An env override is returned as is, without being created or asserted like the default.
  (or (env :camelot-datadir) (own-dir (platform/base-data-dir))))

(defn get-historic-paths
  "Return a map of paths for prior releases."
  [version]
  ;; condp has no default clause, so any version other than :v1.5.x throws
  ;; IllegalArgumentException.
  (condp = version
    :v1.5.x
    (let [dd (get-default-data-dir)]
      {:media           (io/file dd constants/media-directory-name)
       :filestore-base  (io/file dd constants/filestore-directory-name)
       :backup          (io/file dd constants/backup-directory-name)
       :database        dd})))

(defn initialise-paths [paths]
  ;; doall forces the lazy map so the directories are actually created; the input map is returned
  ;; unchanged.
  (doall (map util/initialise-dir (vals paths)))
  paths)

(defn path-validators []
  {:media             util/assert-parent-dir
   :filestore-base    util/assert-parent-dir
   :backup            util/assert-parent-dir
   :database          util/assert-parent-dir
   :log               util/assert-parent-dir
   :config            util/assert-parent-dir
   :root              util/assert-dir
   :application       util/assert-dir})

(defn validate-path [k path]
  ;; Keys with no validator pass the path through unchanged.
  (if-let [validator ((path-validators) k)]
    (validator path)
    path))

(defn validate-paths [paths]
  ;; Collects every key whose validator throws; an empty set means all paths passed, and validator
  ;; return values are ignored.
  (reduce-kv
    (fn [acc k v]
      (try
        (validate-path k v)
        acc
        (catch Exception e (conj acc k))))
    #{}
    paths))

(defn- get-dataset-dir [dataset]
  ;; Creates Datasets, then Datasets/<dataset name>, under the data directory, asserting each
  ;; level.
  (init-and-assert-dir (io/file (init-and-assert-dir
                         (io/file (get-default-data-dir) "Datasets"))
                       (name dataset))))

(defn get-default-dataset-paths
  "Return the default dataset paths"
  [dataset]
  (let [dd (get-dataset-dir dataset)]
    {:media           (io/file dd constants/media-directory-name)
     :filestore-base  (io/file dd constants/filestore-directory-name)
     :backup          (io/file dd constants/backup-directory-name)
     :database        dd}))

(defn get-default-application-paths
  "Return the default application paths"
  []
  (let [dd (get-default-data-dir)]
    {:log             (io/file dd constants/log-directory-name)
     :config          (get-config-dir)
     :root            (io/user-dir)
     :application     "."}))
